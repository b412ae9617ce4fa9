/*
 * Shows an end-to-end encryption notice for a chat, and a details dialog with the key fingerprint.
 * ChatE2eStatusBar draws a tappable banner line and keeps its own flag for opening the dialog.
 * ChatE2eDetailsHost leaves visibility to the caller. Both pass the same state, fingerprint and
 * callbacks to the private E2eDetailsDialog. The dialog's copy button puts the fingerprint on the
 * clipboard and schedules a clear one minute later on the main thread.
 */
package ru.bridelio.flowchat.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Text colour of the banner in the ALERT state; the other states use theme colours.
 */
private val ColorWarn = Color(0xFFD97706)

@Composable
fun ChatE2eStatusBar(
    state: ChatE2eUiState,
    fingerprint: String,
    onVerify: () -> Unit,
) {
    // The banner is only shown when the chat is in the alert state.
    if (state != ChatE2eUiState.ALERT) return

    // Kept across recompositions of the banner. A tap on the text sets it, and either dialog
    // action resets it, so the dialog closes after verify or dismiss.
    var showDetails by remember { mutableStateOf(false) }
    // The label is also used as the accessibility description below, so the shown and spoken text
    // stay the same.
    val bannerText = when (state) {
        ChatE2eUiState.PENDING -> stringResource(R.string.e2e_banner_pending)
        ChatE2eUiState.READY -> stringResource(R.string.e2e_banner_ready)
        ChatE2eUiState.ALERT -> stringResource(R.string.e2e_banner_alert)
        ChatE2eUiState.LEGACY -> ""
    }
    val color = when (state) {
        ChatE2eUiState.READY -> FlowChatLightColors.primary
        ChatE2eUiState.PENDING -> FlowChatLightColors.textMuted
        ChatE2eUiState.ALERT -> ColorWarn
        ChatE2eUiState.LEGACY -> FlowChatLightColors.primary
    }
    // The full-width row is the tap target, and the padding sits inside the clickable area, so
    // taps on the padding also open the dialog.
    Text(
        text = bannerText,
        color = color,
        fontFamily = interFontFamily,
        fontSize = 12.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showDetails = true }
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .semantics { contentDescription = bannerText },
    )
    // The onVerify passed in runs the caller's action first and then hides the dialog.
    if (showDetails) {
        E2eDetailsDialog(
            state = state,
            fingerprint = fingerprint,
            onVerify = {
                onVerify()
                showDetails = false
            },
            onDismiss = { showDetails = false },
        )
    }
}

/**
 * Shows the dialog under the caller's control. The caller must set visible to false in onVerify
 * and onDismiss, because this host keeps no state of its own.
 */
@Composable
fun ChatE2eDetailsHost(
    visible: Boolean,
    state: ChatE2eUiState,
    fingerprint: String,
    onVerify: () -> Unit,
    onDismiss: () -> Unit,
) {
    // LEGACY chats get no dialog even when visible is true.
    if (!visible || state == ChatE2eUiState.LEGACY) return
    E2eDetailsDialog(
        state = state,
        fingerprint = fingerprint,
        onVerify = onVerify,
        onDismiss = onDismiss,
    )
}

@Composable
private fun E2eDetailsDialog(
    state: ChatE2eUiState,
    fingerprint: String,
    onVerify: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read during composition so that the copy click, which runs outside composition, can reach
    // the clipboard service.
    val context = LocalContext.current
    // The confirm button passes onVerify straight through and leaves closing to that callback. The
    // dismiss slot serves as a copy button: it copies the fingerprint and then calls onDismiss, so
    // copying also closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onVerify) {
                Text(stringResource(R.string.e2e_details_verify))
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    copyFingerprintTemporarily(context, fingerprint)
                    onDismiss()
                },
            ) {
                Text(stringResource(R.string.e2e_details_copy))
            }
        },
        title = {
            Text(stringResource(R.string.e2e_details_title))
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // PENDING and LEGACY both fall to the else branch and get the pending description.
                Text(
                    text = when (state) {
                        ChatE2eUiState.READY -> stringResource(R.string.e2e_details_ready)
                        ChatE2eUiState.ALERT -> stringResource(R.string.e2e_details_alert)
                        else -> stringResource(R.string.e2e_details_pending)
                    },
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                    fontSize = 14.sp,
                )
                // With a blank fingerprint, the heading and the value are left out, and the copy
                // button copies nothing.
                if (fingerprint.isNotBlank()) {
                    Text(
                        text = stringResource(R.string.e2e_fingerprint_title),
                        modifier = Modifier.padding(top = 12.dp),
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = fingerprint,
                        modifier = Modifier.padding(top = 4.dp),
                        color = FlowChatLightColors.textDark,
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                    )
                }
            }
        },
    )
}

// Copies the fingerprint to the clipboard and clears it again after one minute.
private fun copyFingerprintTemporarily(context: Context, fingerprint: String) {
    // A blank fingerprint is not copied, and no clear is scheduled.
    if (fingerprint.isBlank()) return
    // Without a clipboard service, the call does nothing.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("flowchat-fp", fingerprint))
    // Posted to the main looper, so the clear runs on the UI thread 60,000 ms later, even after
    // the dialog is gone. It clears whatever clip is primary at that moment.
    Handler(Looper.getMainLooper()).postDelayed(
        {
            // clearPrimaryClip is available from API 28. Older releases overwrite the clip with an
            // empty plain-text entry instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip()
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        },
        60_000,
    )
}
