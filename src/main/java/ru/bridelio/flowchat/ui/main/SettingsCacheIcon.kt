/*
 * Draws the outlined Storage icon at 20 dp, tinted with the primary color of FlowChatLightColors,
 * which settingsCacheIconBox places inside SettingsListIconBox.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal val settingsCacheIcon: @Composable () -> Unit =
@Composable {
    // composableSingletonsSettingsUiKt51 repeats this icon separately, so a change here does not
    // reach it.
    Icon(
        imageVector = Icons.Outlined.Storage,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
