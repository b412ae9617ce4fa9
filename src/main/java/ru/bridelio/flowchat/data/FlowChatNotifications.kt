/*
 * Reports whether the app may post notifications. Notifications must be enabled for the app, and
 * on Android 13 (TIRAMISU) and later the POST_NOTIFICATIONS runtime permission must also be
 * granted.
 */
package ru.bridelio.flowchat.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object FlowChatNotifications {
    fun canPost(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
