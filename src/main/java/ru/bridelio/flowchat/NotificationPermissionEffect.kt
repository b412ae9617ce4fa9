/*
 * Requests notification permission on Android 13 and later, only while a track is loaded and the
 * permission is not yet granted; the launcher's result callback receives the answer.
 */
package ru.bridelio.flowchat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import ru.bridelio.flowchat.data.FeedMusicPlayerState

fun requestNotificationPermissionIfPlaying(
    activity: MainActivity,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    musicState: State<FeedMusicPlayerState>
) {
    // Below API 33 posting notifications needs no runtime grant, so the request is skipped there.
    if (musicState.value.track != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
