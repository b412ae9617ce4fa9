/*
 * Handles FCM callbacks: a new token is stored and re-registered on an IO coroutine when a saved
 * session exists, and an incoming data message is parsed and shown as a chat notification if
 * message notifications are enabled.
 */
package ru.bridelio.flowchat.data

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FcmMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed registration from cancelling later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            try {
                // The token is saved before the session check, so it is kept even when no session
                // is stored.
                WebPushSubscriptionManager.saveFcmToken(applicationContext, trimmed)
                val store = SessionStore(applicationContext)
                // Stored cookies, proxy settings and the HTTP cache are prepared before the client
                // for the registration request is built.
                store.restoreHttpCookies()
                val session = store.readSessionOnce() ?: return@launch
                val proxySettings = AppPreferences(applicationContext).readProxySettingsOnce()
                FlowChatHttp.configureProxy(proxySettings)
                FlowChatHttp.initHttpCache(applicationContext)
                WebPushSubscriptionManager(applicationContext, FlowChatHttp.newClient())
                    .registerIfNeeded(session)
            } catch (e: Throwable) {
                Log.w(TAG, "onNewToken register failed: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val push = FcmDataMessage.parse(message.data) ?: return
        if (!ChatMessageNotification.messagesNotifyEnabled) return
        // Only the title, body and chat hash reach the notification; the other parsed fields are
        // not passed on.
        ChatMessageNotification.show(
            applicationContext,
            push.title,
            push.body,
            push.chatHash,
        )
    }

    companion object {
        private const val TAG = "FcmMessagingService"
    }
}
