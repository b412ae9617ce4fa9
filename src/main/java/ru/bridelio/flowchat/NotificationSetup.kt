/*
 * Runs start-up checks for a signed-in user in a fixed order. It records whether notifications may
 * be posted, asking for POST_NOTIFICATIONS on Android 13 and later. Next it opens the system
 * battery-optimization exemption prompt when the app is not exempt, and after a pause it checks
 * for an app update.
 */
package ru.bridelio.flowchat

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.FlowChatNotifications
import ru.bridelio.flowchat.data.SavedSession

/** Разрешение на уведомления, оптимизация батареи и проверка обновлений при старте UI. */
internal suspend fun notificationSetup(
    activity: MainActivity,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    client: OkHttpClient,
    session: State<SavedSession?>,
    notificationsAllowed: MutableState<Boolean>
) {
    // With no saved session nothing runs, not even the update check.
    if (session.value == null) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val allowed = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        notificationsAllowed.value = allowed
        // launch returns at once; this function does not wait for the user's answer.
        if (!allowed) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        notificationsAllowed.value = FlowChatNotifications.canPost(activity)
    }
    // Failures from the power service or from starting the settings screen are swallowed, so the
    // update check below still runs.
    runCatching {
        val powerManager = activity.getSystemService(PowerManager::class.java)
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }
            )
        }
    }
    delay(2_500)
    AppUpdateManager.checkForUpdate(activity, client, false, false)
}
