/*
 * Runs the background sync for mobile push under WorkManager: the companion schedules a periodic
 * run and a one-shot immediate run, both needing a connected network, and cancel removes both by
 * their unique names. Each run in doWork restores cookies and the saved session, applies proxy and
 * cache settings, builds an HTTP client, makes sure the chat connection is up, registers the web
 * push subscription, then starts the push poller and polls once. When WorkManager runs the job in
 * the foreground, getForegroundInfo supplies the silent, minimum-priority ongoing notification
 * built by syncNotification.
 */
package ru.bridelio.flowchat.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.bridelio.flowchat.R

/**
 * Periodic WorkManager job that polls for mobile push.
 */
class MobilePushWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Called by WorkManager when the work runs as a foreground service; from Android Q on, the
     * three-argument form also declares the remote messaging service type, while older versions
     * get the two-argument form.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = syncNotification()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            ForegroundInfo(NOTIF_ID, notification)
        }
    }

    override suspend fun doWork(): Result {
        return try {
            // Cookies are restored before the session is read; with no saved session the run ends
            // as success, so nothing is retried until the next scheduled run.
            val sessionStore = SessionStore(applicationContext)
            sessionStore.restoreHttpCookies()
            val session = sessionStore.readSessionOnce() ?: return Result.success()
            // Proxy and HTTP cache are configured on FlowChatHttp before newClient is called, and
            // that one client is then shared by the connection manager, the subscription manager
            // and the poller.
            FlowChatHttp.configureProxy(AppPreferences(applicationContext).readProxySettingsOnce())
            FlowChatHttp.initHttpCache(applicationContext)
            val client = FlowChatHttp.newClient()
            ChatConnectionManager.ensureRunning(applicationContext, client, session)
            ChatConnectionManager.reconnectIfNeeded()
            WebPushSubscriptionManager(applicationContext, client).ensureRegistered(session)
            MobilePushPoller.start(applicationContext, client, session)
            MobilePushPoller.pollOnce(applicationContext, client, session)
            Result.success()
        } catch (ex: Throwable) {
            Log.w(TAG, "push poll failed: ${ex.message}")
            Result.retry()
        }
    }

    private fun syncNotification(): Notification {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so later calls reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.connection_notify_title),
                NotificationManager.IMPORTANCE_MIN,
            )
            nm.createNotificationChannel(ch)
        }
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_flowchat)
            .setContentTitle(applicationContext.getString(R.string.connection_notify_title))
            .setContentText(applicationContext.getString(R.string.connection_status_connecting))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val TAG = "MobilePushWorker"
        const val UNIQUE_WORK = "flowchat_mobile_push_periodic"
        const val UNIQUE_ONESHOT = "flowchat_mobile_push_oneshot"
        private const val CHANNEL_ID = "flowchat_push_sync_v1"
        private const val NOTIF_ID = 7101

        fun ensureScheduled(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // 15 minutes is the smallest interval WorkManager allows for periodic work; UPDATE
            // keeps an existing schedule under UNIQUE_WORK and updates its request instead of
            // enqueuing a second one.
            val request = PeriodicWorkRequestBuilder<MobilePushWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun enqueueImmediate(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<MobilePushWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE cancels any pending or running one-shot under UNIQUE_ONESHOT before
            // enqueuing this one, so repeated calls leave a single immediate run.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_ONESHOT,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        fun cancel(context: Context) {
            val wm = WorkManager.getInstance(context.applicationContext)
            wm.cancelUniqueWork(UNIQUE_WORK)
            wm.cancelUniqueWork(UNIQUE_ONESHOT)
        }
    }
}
