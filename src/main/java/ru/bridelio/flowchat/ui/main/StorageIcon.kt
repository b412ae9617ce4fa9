/*
 * Draws the outlined Storage icon at 20.dp in FlowChatLightColors.primary; the private object is
 * reachable only from within this file.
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

private object StorageIcon {
    @Composable
    operator fun invoke() {
        // The null description leaves the icon without an accessibility label, and the tint is
        // fixed to the light palette rather than the theme.
        Icon(
            Icons.Outlined.Storage,
            null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary,
        )
    }
}
