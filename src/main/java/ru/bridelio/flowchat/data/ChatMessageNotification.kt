/*
 * Posts, tracks and cancels one notification per chat. show checks the global switch and posting
 * permission, creates the high-importance channel on API 26 and later, and builds a notification
 * whose tap opens MainActivity with the chat hash as an extra. It then records the hash as shown.
 * The notification id and the pending-intent request code both come from
 * ChatPushIdentity.notificationId, so each chat has one slot that later messages replace and
 * dismiss cancels.
 */
package ru.bridelio.flowchat.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.bridelio.flowchat.MainActivity
import ru.bridelio.flowchat.R

/**
 * Уведомления о новых сообщениях в чате.
 */
object ChatMessageNotification {
    private const val CHANNEL_ID = "chat_messages_v2"
    const val EXTRA_CHAT_HASH = "flowchat_open_chat_hash"

    /**
     * Process-wide switch read only by show; dismiss and wasShownRecently work regardless of it.
     */
    var messagesNotifyEnabled: Boolean = true

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so new strings or settings here do not reach
        // devices that already have it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.chats_notify_channel),
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = context.getString(R.string.chats_notify_channel_desc)
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
    }

    /**
     * @param chatHash хеш чата; передаётся в интент открытия как [EXTRA_CHAT_HASH].
     */
    fun show(context: Context, title: String, body: String, chatHash: String) {
        if (!messagesNotifyEnabled) return
        if (!FlowChatNotifications.canPost(context)) return
        val app = context.applicationContext
        ensureChannel(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = ChatPushIdentity.notificationId(chatHash)
        // Using the per-chat id as request code keeps one PendingIntent per chat, and
        // FLAG_UPDATE_CURRENT refreshes its extra on repost.
        val openChat = PendingIntent.getActivity(
            app,
            ChatPushIdentity.notificationId(chatHash),
            Intent(app, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .putExtra(EXTRA_CHAT_HASH, chatHash),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_flowchat)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openChat)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(1)
        // Below API 26 there are no channels, so sound and vibration are requested per
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        }
        manager.notify(notificationId, builder.build())
        // Marked only after notify, so every early return above leaves the shown record unchanged.
        ChatPushIdentity.markShown(chatHash)
    }

    fun wasShownRecently(
        chatHash: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean =
        ChatPushIdentity.wasShownRecently(chatHash, nowMs)

    fun dismiss(context: Context, chatHash: String) {
        val hash = chatHash.trim().lowercase()
        // A blank or whitespace-only hash does nothing.
        if (hash.isEmpty()) return
        // The shown record is cleared together with the cancel, so wasShownRecently turns false
        // for this chat.
        ChatPushIdentity.clearShown(hash)
        val notificationId = ChatPushIdentity.notificationId(hash)
        val manager =
            context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }
}
