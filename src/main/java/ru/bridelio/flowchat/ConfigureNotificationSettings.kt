package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.CallSoundManager
import ru.bridelio.flowchat.data.ChatMessageNotification
import ru.bridelio.flowchat.data.MessageSentSound

/**
 * Each value is read once, so later toggles apply only when this is called again.
 */
internal fun configureNotificationSettings(
    activity: MainActivity,
    notifyMessages: Boolean,
    notifyCalls: Boolean,
    callRingtone: Boolean,
) {
    ChatMessageNotification.messagesNotifyEnabled = notifyMessages
    // The sent-message sound follows the message toggle; it has no setting of its own.
    MessageSentSound.enabled = notifyMessages
    MessageSentSound.bind(activity)
    CallSoundManager.callsNotifyEnabled = notifyCalls
    CallSoundManager.ringtoneEnabled = callRingtone
}
