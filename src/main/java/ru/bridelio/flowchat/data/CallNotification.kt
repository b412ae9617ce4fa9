/*
 * Posts, replaces and cancels the one incoming-call notification. showIncoming first makes sure
 * the channel exists through ensureChannel. It then builds two activity PendingIntents from
 * callIntent that differ only in the accept extra, and posts them under the fixed NOTIFICATION_ID.
 * dismiss cancels that same id, so a later showIncoming replaces the earlier call's notification
 * instead of adding a second one.
 */
package ru.bridelio.flowchat.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.bridelio.flowchat.R

/**
 * The incoming call notification. Its tap opens the call screen in MainActivity, its Accept
 * action opens MainActivity accepting the call (extras flowchat_incoming_call_id,
 * flowchat_show_call_ui, flowchat_call_accept). One call at a time, so one slot.
 */
object CallNotification {
    private const val CHANNEL_ID = "calls_incoming_v1"
    private const val NOTIFICATION_ID = 0x0CA11

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8 (O); on older versions the builder's
        // priority takes their place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, because Android keeps a channel's importance and
        // sound once it is created. Changing those settings needs a new CHANNEL_ID.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.calls_notify_channel),
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = context.getString(R.string.calls_notify_channel_desc)
        // CallSoundManager plays the ringtone and vibration itself, so the channel stays silent.
        channel.setSound(null, null)
        channel.enableVibration(false)
        manager.createNotificationChannel(channel)
    }

    fun showIncoming(context: Context, peerName: String, isVideo: Boolean, chatHash: String, callId: String) {
        // When FlowChatNotifications.canPost is false, nothing is posted.
        if (!FlowChatNotifications.canPost(context)) return
        val app = context.applicationContext
        ensureChannel(app)
        // The request code comes from the chat and call ids, so different calls get different
        // PendingIntents. The Accept intent uses requestCode + 1 because the two intents match
        // apart from their extras; under FLAG_UPDATE_CURRENT, one shared code would make the tap
        // intent carry accept=true as well. Overflow just wraps, for example Int.MAX_VALUE + 1
        // gives Int.MIN_VALUE, which is still a different code.
        val requestCode = (chatHash + callId).hashCode()
        val open = PendingIntent.getActivity(
            app,
            requestCode,
            callIntent(app, callId, accept = false),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val accept = PendingIntent.getActivity(
            app,
            requestCode + 1,
            callIntent(app, callId, accept = true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = app.getString(if (isVideo) R.string.calls_incoming_video else R.string.calls_incoming_audio)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_flowchat)
            .setContentTitle(peerName)
            .setContentText(text)
            .setContentIntent(open)
            .addAction(0, app.getString(R.string.calls_accept), accept)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun dismiss(context: Context) {
        val manager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    private fun callIntent(context: Context, callId: String, accept: Boolean): Intent =
        // Named by class so this compiles apart from the activity; the launcher activity is it.
        Intent().setClassName(context, "ru.bridelio.flowchat.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("flowchat_incoming_call_id", callId)
            .putExtra("flowchat_show_call_ui", true)
            .putExtra("flowchat_call_accept", accept)
}
