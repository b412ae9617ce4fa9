/*
 * Draws the outlined Notifications icon at 20.dp in FlowChatLightColors.primary; the private
 * object is reachable only from within this file.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

private object NotificationsIcon {
    @Composable
    operator fun invoke() {
        // The null content description leaves the icon unlabelled for accessibility, and the tint
        // is the fixed light palette colour, not the theme's.
        Icon(
            Icons.Outlined.Notifications,
            null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary,
        )
    }
}
