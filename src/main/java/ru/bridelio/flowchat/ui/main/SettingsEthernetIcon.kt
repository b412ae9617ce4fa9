/*
 * Draws the outlined SettingsEthernet icon at 20.dp in FlowChatLightColors.primary; the private
 * object is reachable only from within this file.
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

private object SettingsEthernetIcon {
    @Composable
    operator fun invoke() {
        // The null content description marks the icon as decorative, and the tint stays the light
        // palette colour even under other themes.
        Icon(
            Icons.Outlined.SettingsEthernet,
            null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary,
        )
    }
}
