package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.UserSessionDto
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

// Draws one active session with its device name, details and revoke button.
@Composable
private fun SessionRow(
    dto: UserSessionDto,
    revoking: Boolean,
    onRevoke: () -> Unit,
    showDivider: Boolean,
) {
    // The divider is drawn above the row, separating it from the previous one.
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 14.dp),
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    // A session counts as a phone if either the icon or the kind says so; anything else gets the
    // computer icon and the computer fallback title.
    val isPhone = dto.icon == "phone" || dto.kind == "mobile_app" || dto.kind == "mobile_web"
    // Title falls back from displayTitle to browser, treating blank strings as missing, and only
    // then to a localized generic device name.
    val rawTitle = dto.displayTitle?.takeIf { it.isNotBlank() }
        ?: dto.browser?.takeIf { it.isNotBlank() }
    val title = rawTitle
        ?: stringResource(
            if (isPhone) R.string.settings_sessions_device_phone else R.string.settings_sessions_device_computer,
        )
    // Joins the non-blank parts with " · ", adding the separator only when both exist: "A" and "B"
    // give "A · B", while "B" alone gives "B".
    val subtitle =
        buildString {
            dto.displaySubtitle?.takeIf { it.isNotBlank() }?.let { append(it) }
            dto.lastSeenAt?.takeIf { it.isNotBlank() }?.let {
                if (isNotEmpty()) append(" · ")
                append(it)
            }
        }
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox {
            Icon(
                imageVector = if (isPhone) Icons.Outlined.PhoneAndroid else Icons.Outlined.Computer,
                contentDescription = null,
                tint = FlowChatLightColors.primary,
            )
        }
        // weight(1f) gives the text all leftover width, keeping the revoke button at the end.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = FlowChatLightColors.textDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                if (dto.current) {
                    Text(
                        text = " · " + stringResource(R.string.settings_sessions_current_short),
                        color = FlowChatLightColors.primary,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
            // Both parts missing leaves the subtitle empty, so the muted line and its top padding
            // are skipped.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
            }
        }
        // The current session never gets a revoke button, only the "current" marker beside its
        // title.
        if (!dto.current) {
            // Disabled while a revoke is in flight so repeated taps cannot fire onRevoke again;
            // the spinner replaces the label meanwhile.
            TextButton(
                onClick = onRevoke,
                enabled = !revoking,
            ) {
                if (revoking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.settings_sessions_revoke),
                        color = FlowChatLightColors.primary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
