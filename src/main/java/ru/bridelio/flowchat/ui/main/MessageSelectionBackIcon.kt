/*
 * Draws a back arrow tinted with the light theme's primary colour, whose spoken label switches
 * between cancel and back depending on whether message selection is active.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
private fun MessageSelectionBackIcon(messageSelectionActive: Boolean) {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(
            if (messageSelectionActive) {
                R.string.feed_cancel
            } else {
                R.string.settings_back
            },
        ),
        tint = FlowChatLightColors.primary,
    )
}
