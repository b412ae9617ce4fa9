/*
 * Holds fixed Compose content blocks for a main screen: two app-name titles and seven icons for
 * search, overflow menu, bookmarks, back, music and share. Each block is stored once as a property
 * of a singleton object, so every caller that takes one gets the same lambda instance rather than
 * a new one per call. None of them takes parameters or reads state. Their only inputs are string
 * resources and theme colors, and these are looked up when the block is composed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal object ComposableSingletonsMainScreenKt {
    /**
     * Title showing the app name. lambda-3 has the same content.
     */
    val `lambda-1`: @Composable (() -> Unit) = {
        Text(stringResource(R.string.app_name))
    }

    /**
     * A 26 dp search icon tinted with the muted text color from FlowChatColors. lambda-4 draws the
     * same icon with FlowChatLightColors.primary instead.
     */
    val `lambda-2`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Search,
            modifier = Modifier.size(26.dp),
            tint = FlowChatColors.textMuted,
            contentDescription = stringResource(R.string.main_search)
        )
    }

    val `lambda-3`: @Composable (() -> Unit) = {
        Text(stringResource(R.string.app_name))
    }

    /**
     * Declared with a RowScope receiver, so it fits only slots that supply a row receiver. The
     * no-receiver blocks fit plain content slots.
     */
    val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Search,
            modifier = Modifier.size(26.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.main_search)
        )
    }

    /**
     * Overflow menu icon whose content description comes from the chats list menu string.
     */
    val `lambda-5`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            modifier = Modifier.size(26.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.chats_list_menu)
        )
    }

    /**
     * 22 dp, the same size as the music and share icons, while the search, menu and back icons use
     * 26 dp.
     */
    val `lambda-6`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.BookmarkBorder,
            modifier = Modifier.size(22.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.profile_bookmarks)
        )
    }

    /**
     * Uses the auto-mirrored back arrow, which flips direction in right-to-left layouts.
     */
    val `lambda-7`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            modifier = Modifier.size(26.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.settings_back)
        )
    }

    val `lambda-8`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.MusicNote,
            modifier = Modifier.size(22.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.profile_music)
        )
    }

    val `lambda-9`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Share,
            modifier = Modifier.size(22.dp),
            tint = FlowChatLightColors.primary,
            contentDescription = stringResource(R.string.profile_share)
        )
    }
}
