/*
 * Draws the outlined Palette icon at 20 dp, tinted with the primary color of FlowChatLightColors,
 * as icon content for a settings list entry.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal val settingsAppearanceIcon: @Composable () -> Unit =
@Composable {
    // The tint is read straight from FlowChatLightColors rather than the current MaterialTheme, so
    // it stays the same under any active color scheme.
    Icon(
        imageVector = Icons.Outlined.Palette,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
