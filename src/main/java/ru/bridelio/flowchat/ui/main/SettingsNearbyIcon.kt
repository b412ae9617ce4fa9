/*
 * Draws the outlined PhoneIphone icon at 20 dp, tinted with the primary color of
 * FlowChatLightColors, which settingsNearbyIconBox places inside SettingsListIconBox.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal val settingsNearbyIcon: @Composable () -> Unit =
@Composable {
    // With contentDescription null, screen readers announce nothing for the icon, so any label
    // must come from the surrounding row.
    Icon(
        imageVector = Icons.Outlined.PhoneIphone,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
