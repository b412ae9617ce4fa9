package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.UserSessionDto
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.interFontFamily

// Card with the user's active sessions: loading, error and empty states,
// the session list and the button that revokes all other sessions.
@Composable
private fun ActiveSessionsSection(
    state: SessionsUiState,
    onRevoke: (Int) -> Unit,
    onRevokeOthers: () -> Unit,
    onRetry: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and border so the fill stays inside the rounded corners; the
    // vertical padding is applied last, so it sits inside the border.
    Column(
        modifier =
            FlowChatShadows.cardShadow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                shape,
            )
                .clip(shape)
                .background(FlowChatLightColors.surface)
                .border(
                    0.5.dp,
                    FlowChatLightColors.border.copy(alpha = 0.7f),
                    shape,
                )
                .padding(vertical = 8.dp),
    ) {
        // Branch order sets precedence: loading hides any error or list, and an error hides the
        // empty message, so stale data never shows beside a spinner.
        when {
            state.loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = FlowChatLightColors.primary,
                    )
                }
            }
            // Here error is non-null, which lets it be passed straight to Text.
            state.error != null -> {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text(
                        text = state.error,
                        color = FlowChatLightColors.primary,
                        fontSize = 14.sp,
                    )
                    TextButton(onClick = onRetry) {
                        Text(
                            text = stringResource(R.string.settings_sessions_retry),
                            color = FlowChatLightColors.primary,
                        )
                    }
                }
            }
            state.sessions.isEmpty() -> {
                Text(
                    text = stringResource(R.string.settings_sessions_empty),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                )
            }
            else -> {
                // isNotLast is false only for the final row, so a single session gives false for
                // its only row.
                state.sessions.forEachIndexed { index, dto ->
                    val isNotLast = index < state.sessions.lastIndex
                    // Remembered per row so SessionRow gets the same lambda across recompositions;
                    // it is rebuilt only when this dto or the onRevoke callback changes, so the
                    // row never revokes a stale id.
                    val onRevokeRow =
                        remember(dto, onRevoke) {
                            { onRevoke(dto.id) }
                        }
                    // Only the row whose id equals revokingId shows the revoking state.
                    SessionRow(
                        dto = dto,
                        revoking = state.revokingId == dto.id,
                        onRevoke = onRevokeRow,
                        isNotLast = isNotLast,
                    )
                }
                // Separates the session list from the revoke-others button.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = FlowChatLightColors.border.copy(alpha = 0.88f),
                    thickness = 1.dp,
                )
                // Only enabled when there is at least one session other than the current one
                TextButton(
                    onClick = onRevokeOthers,
                    enabled = !state.revokingOthers && state.sessions.any { !it.current },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    // While revoking others, the spinner replaces the label, and the button stays
                    // disabled until the flag clears.
                    if (state.revokingOthers) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.settings_sessions_revoke_others),
                            color = FlowChatLightColors.primary,
                        )
                    }
                }
            }
        }
    }
}
