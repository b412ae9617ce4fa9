/*
 * Draws the outlined VisibilityOff icon at 20 dp, tinted with the primary color of
 * FlowChatLightColors, as icon content for a settings list entry.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal val settingsPrivacyIcon: @Composable () -> Unit =
@Composable {
    // The 20 dp size matches the other settings icons, so rows line up when the icons sit in
    // SettingsListIconBox.
    Icon(
        imageVector = Icons.Outlined.VisibilityOff,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
