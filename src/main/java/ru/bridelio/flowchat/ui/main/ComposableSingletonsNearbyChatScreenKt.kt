/*
 * Keeps three fixed content blocks for a nearby-chat screen: a back icon and two text labels. Each
 * is stored once in a singleton object and shared by every caller.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatColors

internal object ComposableSingletonsNearbyChatScreenKt {
    /**
     * No size modifier is set, so the icon keeps Icon's default size. Its tint is
     * FlowChatColors.primary.
     */
    val `lambda-1`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.settings_back),
            tint = FlowChatColors.primary
        )
    }

    /**
     * The open label is colored with NearbyAccent to set it apart from the muted dismiss label
     * below. Both take a RowScope receiver.
     */
    val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.nearby_invite_open), color = NearbyAccent)
    }

    val `lambda-3`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.nearby_invite_dismiss), color = FlowChatColors.textMuted)
    }
}
