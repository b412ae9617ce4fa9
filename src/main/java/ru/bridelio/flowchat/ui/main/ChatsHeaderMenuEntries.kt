/*
 * Builds the chats header dropdown with two entries, favorites and create group, each with a
 * string resource label and an outlined icon. Each entry's action first sets the shared open flag
 * to false, which closes the menu, and only then calls its callback. The menu is therefore already
 * closed when the caller's handler runs.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntries
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntry

@Composable
internal fun ColumnScope.ChatsHeaderMenuEntries(
    onChatsOpenFavorites: () -> Unit,
    onChatsCreateGroup: () -> Unit,
    chatsHeaderMenuOpen: MutableState<Boolean>,
) {
    // The favorites label and icon are read into locals, while the group entry reads its own
    // inline, with the same result.
    val favoritesLbl = stringResource(R.string.chats_favorites)
    val favoritesIcon = Icons.Outlined.Bookmark
    FlowChatMenuEntries(
            listOf(
                FlowChatMenuEntry(
                    favoritesLbl,
                    favoritesIcon,
                ) {
                    chatsHeaderMenuOpen.value = false
                    onChatsOpenFavorites()
                },
                FlowChatMenuEntry(
                    stringResource(R.string.chats_create_group),
                    Icons.Outlined.GroupAdd,
                ) {
                    chatsHeaderMenuOpen.value = false
                    onChatsCreateGroup()
                },
            ),
        )
}
