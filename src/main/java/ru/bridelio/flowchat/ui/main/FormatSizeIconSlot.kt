/*
 * Draws the outlined FormatSize icon in FlowChatLightColors.primary; the private object can be
 * invoked only from within this file.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

private object FormatSizeIconSlot {
    @Composable
    operator fun invoke() {
        // With no size modifier, Icon's default size of 24.dp applies.
        Icon(
            imageVector = Icons.Outlined.FormatSize,
            contentDescription = null,
            tint = FlowChatLightColors.primary,
        )
    }
}
