/*
 * Sets up push delivery and notification channels for the signed-in session, and does nothing when
 * there is no session.
 */
package ru.bridelio.flowchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.CallNotification
import ru.bridelio.flowchat.data.ChatMessageNotification
import ru.bridelio.flowchat.data.MobilePushPoller
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.WebPushSubscriptionManager

internal fun registerPushAndNotifications(
    pushSubscriptionManager: WebPushSubscriptionManager,
    activity: MainActivity,
    httpClient: OkHttpClient,
    sessionState: State<SavedSession?>,
    notificationsAllowed: MutableState<Boolean>,
) {
    // Without a saved session nothing is registered, so the notification channels are skipped too.
    val session = sessionState.value ?: return
    pushSubscriptionManager.ensureRegistered(session)
    // Polling starts only if notifications are allowed, while registration and channels are set up
    // either way.
    if (notificationsAllowed.value) {
        MobilePushPoller.start(activity, httpClient, session)
    }
    ChatMessageNotification.ensureChannel(activity)
    CallNotification.ensureChannel(activity)
}
