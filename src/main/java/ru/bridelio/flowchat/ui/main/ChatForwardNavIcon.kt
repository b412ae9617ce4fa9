/*
 * Draws a navigation icon that shows a close cross while selection mode is on and a back arrow
 * otherwise, tinted muted and with no content description.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
fun ChatForwardNavIcon(selectionMode: MutableState<Boolean>) {
    Icon(
        imageVector = if (selectionMode.value) {
            Icons.Filled.Close
        } else {
            Icons.AutoMirrored.Outlined.ArrowBack
        },
        contentDescription = null,
        tint = FlowChatLightColors.textMuted,
    )
}
