package ru.bridelio.flowchat

import androidx.compose.runtime.State

import ru.bridelio.flowchat.data.CallSoundManager
import ru.bridelio.flowchat.data.ChatMessageNotification
import ru.bridelio.flowchat.data.MessageSentSound

/**
 * Each State is read once, so later toggles apply only when this is called again.
 */
internal fun configureNotificationSettings(
    activity: MainActivity,
    notifyMessages: State<Boolean>,
    notifyCalls: State<Boolean>,
    callRingtone: State<Boolean>,
) {
    ChatMessageNotification.setMessagesNotifyEnabled(notifyMessages.value)
    // The sent-message sound follows the message toggle; it has no setting of its own.
    MessageSentSound.setEnabled(notifyMessages.value)
    MessageSentSound.bind(activity)
    CallSoundManager.setCallsNotifyEnabled(notifyCalls.value)
    CallSoundManager.setRingtoneEnabled(callRingtone.value)
}
