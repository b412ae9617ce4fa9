/*
 * Handles each push alarm. It schedules the next alarm first, then does network work on an IO
 * coroutine while `goAsync` keeps the broadcast alive. With a stored session, it sets up proxy,
 * cache and an HTTP client, then starts the connection, push registration and poller, and runs one
 * poll.
 */
package ru.bridelio.flowchat.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MobilePushAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        // Rescheduling comes before any work, so a failing or skipped poll does not end the alarm
        // chain.
        MobilePushAlarmScheduler.schedule(appContext)
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                FlowChatAppState.setForeground(false)
                val sessionStore = SessionStore(appContext)
                sessionStore.restoreHttpCookies()
                val session = sessionStore.readSessionOnce()
                // Without a stored session nothing is polled, but the next alarm is already set.
                if (session != null) {
                    val proxy = AppPreferences(appContext).readProxySettingsOnce()
                    FlowChatHttp.configureProxy(proxy)
                    FlowChatHttp.initHttpCache(appContext)
                    val client = FlowChatHttp.newClient()
                    ChatConnectionManager.ensureRunning(appContext, client, session)
                    WebPushSubscriptionManager(appContext, client).ensureRegistered(session)
                    MobilePushPoller.start(appContext, client, session)
                    MobilePushPoller.pollOnce(appContext, client, session)
                    Log.d("MobilePushAlarm", "alarm poll done")
                }
            } catch (error: Exception) {
                Log.w("MobilePushAlarm", "alarm poll failed: ${error.message}")
            } finally {
                // Runs on success, on failure and with no session, so the pending broadcast is
                // always finished.
                pending.finish()
            }
        }
    }
}
