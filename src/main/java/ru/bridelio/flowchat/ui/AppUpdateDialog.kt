/*
 * Shows a prompt for a pending app update held in AppUpdateUiState and routes the user's choice to
 * the caller's onDismiss, onDownload and onInstall callbacks. The dialog keeps no state of its
 * own. Whether it can be closed, which action button appears, and whether progress or an error
 * shows are all worked out from the state passed in on each recomposition. A forced update, an
 * active download or a finished download removes the way to postpone, so the caller moves the flow
 * from download to install by updating that state.
 */
package ru.bridelio.flowchat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.BuildConfig
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AppUpdateUiState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    currentVersionName: String,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // With no update in the state nothing is composed, so callers can keep this dialog in the tree
    // unconditionally.
    val update = state.update ?: return
    // Forced status comes from isForcedFor with this build's version code, so the same update can
    // be forced for one installed build and optional for another.
    val forced = update.isForcedFor(BuildConfig.VERSION_CODE)
    // The Later button exists only while the update is optional, idle and not yet downloaded; null
    // tells AlertDialog to draw no dismiss slot at all.
    val dismissButton: (@Composable () -> Unit)? =
        if (!forced && !state.downloading && state.downloadedApk == null) {
            {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.app_update_later), color = FlowChatLightColors.textMuted)
                }
            }
        } else {
            null
        }

    // Back press and outside taps are ignored while forced or downloading; unlike the Later
    // button, they still close the dialog once an APK has been downloaded.
    AlertDialog(
        onDismissRequest = {
            if (!forced && !state.downloading) onDismiss()
        },
        title = {
            Text(
                text = stringResource(R.string.app_update_title, update.versionName),
                fontWeight = FontWeight.Bold,
                fontFamily = interFontFamily,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = stringResource(R.string.app_update_current, currentVersionName),
                    fontFamily = interFontFamily,
                    fontSize = 13.sp,
                    color = FlowChatLightColors.textMuted,
                )
                // A size of zero or less hides this line.
                if (update.fileSizeBytes > 0L) {
                    Text(
                        text = stringResource(R.string.app_update_size, AppUpdateManager.formatBytes(update.fileSizeBytes)),
                        modifier = Modifier.padding(top = 4.dp),
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                        color = FlowChatLightColors.textMuted,
                    )
                }
                if (update.changelog.isNotBlank()) {
                    Text(
                        text = update.changelog,
                        modifier = Modifier.padding(top = 12.dp),
                        fontFamily = interFontFamily,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        color = FlowChatLightColors.textDark,
                    )
                }
                // downloadProgress is a fraction and the percent is truncated, so 0.427 shows 42
                // and 0.999 shows 99.
                if (state.downloading) {
                    LinearProgressIndicator(
                        progress = { state.downloadProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                    )
                    Text(
                        text = stringResource(
                            R.string.app_update_downloading,
                            (state.downloadProgress * 100f).toInt(),
                        ),
                        modifier = Modifier.padding(top = 8.dp),
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                        color = FlowChatLightColors.textMuted,
                    )
                }
                // An error is shown alongside the other content, and because the confirm button
                // falls back to Download whenever no download is running, a failed download can be
                // retried from here.
                state.error?.let { err ->
                    Text(
                        text = err,
                        modifier = Modifier.padding(top = 8.dp),
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                        color = Color(0xFFEF4444),
                    )
                }
            }
        },
        confirmButton = {
            when {
                // Checked first, so a downloaded APK offers Install even if downloading is still
                // set.
                state.downloadedApk != null ->
                    TextButton(onClick = onInstall) {
                        Text(stringResource(R.string.app_update_install))
                    }
                // No confirm action while downloading; the body shows progress instead.
                state.downloading ->
                    Unit // progress shown in body
                else ->
                    TextButton(onClick = onDownload) {
                        Text(stringResource(R.string.app_update_download))
                    }
            }
        },
        dismissButton = dismissButton,
    )
}
