/*
 * Keeps one ongoing notification in step with the chat connection state. Callers use start and
 * stop from the companion and report each state change through syncForegroundState. The companion
 * keeps two fields that both paths share: lastState always holds the latest reported state, and
 * running is true only between onStartCommand and stop or onDestroy. A state reported before the
 * service has started is therefore shown by its first notification. A state reported while it runs
 * redraws the same NOTIF_ID in place.
 */
package ru.bridelio.flowchat.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ru.bridelio.flowchat.R

/**
 * Foreground service that keeps the process, and with it the chat WebSocket, alive while the app
 * is in the background. Its ongoing notification shows the connection state.
 */
class ChatConnectionService : Service() {

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // lastState may already hold a state set by syncForegroundState before the service
        // started.
        val notification = buildNotification(this, lastState)
        // After startForegroundService, Android requires startForeground within a few seconds, so
        // it is called on every start. The dataSync type applies from Android 10 (Q); older
        // versions take 0.
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // running is set only after the service has become foreground, so syncForegroundState
        // never posts before that.
        running = true
        // With START_STICKY, the system restarts a killed service with a null intent. That is
        // harmless here because the intent is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ChatConnectionService"
        private const val CHANNEL_ID = "flowchat_connection_v1"
        private const val NOTIF_ID = 7001

        @Volatile
        private var running = false

        @Volatile
        private var lastState: WsConnectionState = WsConnectionState.Connecting

        fun start(context: Context) {
            val app = context.applicationContext
            // Android 12+ refuses to start a foreground service from the background; the push
            // worker and alarm paths cover that case.
            runCatching {
                ContextCompat.startForegroundService(app, Intent(app, ChatConnectionService::class.java))
            }.onFailure { Log.w(TAG, "start failed: ${it.message}") }
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            app.stopService(Intent(app, ChatConnectionService::class.java))
            // The flag is cleared at once rather than waiting for onDestroy, so a
            // syncForegroundState right after stop does not post the notification again.
            running = false
        }

        /** Updates the ongoing notification with the connection state, if the service runs. */
        fun syncForegroundState(context: Context, state: WsConnectionState) {
            // The state is stored even when the service is not running, so the next start shows
            // it.
            lastState = state
            if (!running) return
            val app = context.applicationContext
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(app, state))
        }

        private fun statusText(state: WsConnectionState): Int = when (state) {
            WsConnectionState.Connected -> R.string.connection_status_online
            WsConnectionState.Connecting -> R.string.connection_status_connecting
            // Error is shown as reconnecting, not offline; only Disconnected counts as offline.
            WsConnectionState.Error -> R.string.connection_status_reconnecting
            WsConnectionState.Disconnected -> R.string.connection_status_offline
        }

        private fun buildNotification(context: Context, state: WsConnectionState): Notification {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created lazily at MIN importance, which keeps the notification silent
            // and out of the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.connection_notify_title),
                        NotificationManager.IMPORTANCE_MIN,
                    ),
                )
            }
            // The launch intent can be null; the notification then has no tap action.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val openApp = launch?.let {
                PendingIntent.getActivity(context, NOTIF_ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_flowchat)
                .setContentTitle(context.getString(R.string.connection_notify_title))
                .setContentText(context.getString(statusText(state)))
                .setContentIntent(openApp)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        }
    }
}
