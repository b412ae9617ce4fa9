/*
 * Posts and removes one music notification under a fixed id, so each call to show replaces the
 * previous one instead of adding another. show stores the application context that dismiss later
 * needs, checks that posting is allowed, makes sure the low-importance channel exists, and then
 * builds a silent notification. When the track is playing the notification is ongoing, and tapping
 * it opens the app's launch activity. dismiss before any show does nothing.
 */
package ru.bridelio.flowchat.data

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.bridelio.flowchat.R

/** The "now playing" notification of FeedMusicPlayer: shown while a track is loaded. */
object FeedMusicNotification {
    /**
     * ensureChannel only creates this channel when it is missing and never updates an existing
     * one.
     */
    private const val CHANNEL_ID = "feed_music_v1"
    /**
     * A single fixed id is what makes every notify replace the last one and lets dismiss cancel
     * it.
     */
    private const val NOTIFICATION_ID = 7301

    @Volatile
    private var appContext: Context? = null

    @SuppressLint("MissingPermission")
    fun show(context: Context, track: FeedMusicTrack, isPlaying: Boolean) {
        val ctx = context.applicationContext
        // Stored before the permission check, so dismiss can still cancel a notification even when
        // posting is not allowed.
        appContext = ctx
        if (!FlowChatNotifications.canPost(ctx)) return
        ensureChannel(ctx)
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_music)
            .setContentTitle(track.title.ifBlank { ctx.getString(R.string.feed_music_now_playing) })
            .setContentText(ctx.getString(if (isPlaying) R.string.feed_music_now_playing else R.string.feed_music_pause))
            .setOnlyAlertOnce(true)
            .setSilent(true)
            // A playing track keeps the notification; a paused one can be swiped away.
            .setOngoing(isPlaying)
        // No tap action is set when the package has no launch intent; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    0,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // Any exception from notify is dropped, so show never throws while posting.
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, builder.build()) }
    }

    fun dismiss() {
        // Null until the first show, which is the only place the context is set.
        val ctx = appContext ?: return
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.feed_music_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        ch.description = context.getString(R.string.feed_music_channel_desc)
        manager.createNotificationChannel(ch)
    }
}
