/*
 * Posts a system notification saying a chat file was saved, and lets a tap open that file in a
 * viewer when a content URI is known. showSaved first makes sure the notification channel exists
 * on Android 8+. It then builds the title and body from string resources and attaches a
 * PendingIntent only for a non-null URI. Every post uses one fixed id, so a new save replaces the
 * previous notification.
 */
package ru.bridelio.flowchat.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.bridelio.flowchat.R

/** System notification when a chat file was saved to Downloads. */
object ChatDownloadNotifier {
    private const val CHANNEL_ID = "flowchat_downloads"
    private const val NOTIFICATION_ID = 4102

    fun showSaved(context: Context, fileName: String, contentUri: Uri?, mime: String) {
        ensureChannel(context)
        val openIntent = contentUri?.let { uri ->
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime.ifBlank { "*/*" })
                // Without this grant the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        val title = context.getString(R.string.chats_download_notification_title)
        // A name that has a '/', such as "Downloads/FlowChat/a.pdf", is already a full path and is
        // shown as is; a bare name goes into the body template.
        val body = if (fileName.contains('/')) {
            fileName
        } else {
            context.getString(R.string.chats_download_notification_body, fileName)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_music)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
        if (openIntent != null) {
            val pending = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.setContentIntent(pending)
        }
        val notification = builder.build()
        // If posting fails, for example because notification permission is missing, the error is
        // swallowed and nothing is shown.
        runCatching {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel is already registered.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.chats_download_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(ch)
    }
}
