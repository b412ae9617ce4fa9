/*
 * Shows a modal bottom sheet of saved sessions where the user can switch to another account,
 * remove one, or start adding a new one. The caller owns all the data: it passes the session list,
 * the active user hash and a switching flag, and it receives events through callbacks keyed by
 * userHash. The sheet keeps only its own expand state and never edits the list, so every change
 * must come back through recomposition. While switching is true, no row can be tapped, and
 * inactive rows show a spinner instead of their remove button.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSwitcherSheet(
    accounts: List<SavedSession>,
    activeUserHash: String,
    switching: Boolean,
    onSwitch: (String) -> Unit,
    onRemove: (String) -> Unit,
    onAddAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens to full height instead of stopping
    // at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap on the scrim only calls onDismiss, so the caller must stop composing
    // the sheet to close it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = FlowChatLightColors.surface,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.account_switcher_title),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                fontFamily = interFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                color = FlowChatLightColors.textDark,
            )
            // Sessions are shown in list order. With an empty list, only the title, the divider
            // and the add row appear.
            for (session in accounts) {
                // If no session has the active hash, every row counts as inactive. If two sessions
                // share that hash, both are marked active.
                val isActive = session.userHash == activeUserHash
                // The row is clickable only when its account is inactive and no switch is running,
                // so tapping the current account or tapping again mid-switch sends nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isActive && !switching) { onSwitch(session.userHash) }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(FlowChatLightColors.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar letter is the first character of the trimmed display name,
                        // uppercased. For example, " anna" becomes "A", and an all-space name
                        // becomes "?".
                        Text(
                            text = session.userName.trim().take(1).ifBlank { "?" }.uppercase(),
                            color = Color.White,
                            fontFamily = interFontFamily,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                        // A blank display name falls back to username. If both are blank, the line
                        // is empty.
                        Text(
                            text = session.userName.ifBlank { session.username },
                            fontFamily = interFontFamily,
                            fontWeight = FontWeight.Medium,
                            fontSize = 15.sp,
                            color = FlowChatLightColors.textDark,
                        )
                        // The handle line appears only when username has non-whitespace
                        // characters, and it is shown with a leading "@".
                        if (session.username.isNotBlank()) {
                            Text(
                                text = "@${session.username}",
                                fontFamily = interFontFamily,
                                fontSize = 13.sp,
                                color = FlowChatLightColors.textMuted,
                            )
                        }
                    }
                    // The trailing slot is a check mark for the active account, a spinner for
                    // other rows during a switch, and otherwise a remove button. Because of this,
                    // the active account can never be removed from this sheet.
                    if (isActive) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            tint = FlowChatLightColors.primary,
                        )
                    } else if (switching) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp))
                    } else {
                        // The button calls onRemove at once with this row's hash. There is no
                        // confirmation step here.
                        IconButton(onClick = { onRemove(session.userHash) }) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = null,
                                tint = FlowChatLightColors.textMuted,
                            )
                        }
                    }
                }
            }
            // The border colour is drawn at 65% opacity so the divider stays faint against the
            // surface.
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
            // This row has no enabled condition, so adding an account stays available even while a
            // switch is running.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAddAccount() }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.PersonAdd,
                    contentDescription = null,
                    tint = FlowChatLightColors.primary,
                )
                Text(
                    text = stringResource(R.string.account_switcher_add),
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = 15.sp,
                    color = FlowChatLightColors.primary,
                )
            }
        }
    }
}
