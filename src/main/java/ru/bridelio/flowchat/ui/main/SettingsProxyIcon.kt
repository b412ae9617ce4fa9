/*
 * Supplies a 20dp, primary-tinted ethernet-settings icon as a reusable composable lambda.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsEthernet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Ethernet settings icon, 20dp, primary tint. With no content description, accessibility services
 * ignore it.
 */
internal val settingsProxyIcon: @Composable () -> Unit =
@Composable {
    // Nothing here reads state, so every call draws the same icon.
    Icon(
        imageVector = Icons.Outlined.SettingsEthernet,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
