/*
 * Draws the Chats tab from the view model's state flow: a search field, then either the search
 * results or the folder bar, the unread caption and the chat rows, plus a long-press menu for one
 * chat. Each recomposition reads one ChatsUiState snapshot, and the row builders receive both that
 * snapshot and the State holder. The long-pressed chat is held in menuChat, which is passed to the
 * row content; the menu shows while menuChat holds a chat and clears it on dismiss. ChatAvatar and
 * ChatListRow are also reused by the share picker and the search results.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatFolderUi
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMappers
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatDialogMenu
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntries
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntry
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Body of the Chats tab: the folder bar, the unread label and the chat rows. [contentPadding]
 * keeps the first and last rows clear of the floating header and the bottom bar.
 */
@Composable
internal fun ChatsListScreen(
    viewModel: ChatsViewModel,
    contentPadding: PaddingValues,
    menuChat: MutableState<ChatListItemUi?> = remember { mutableStateOf(null) },
) {
    // collectAsState subscribes to the flow, so each new state recomposes the screen; the holder
    // itself is also passed on to the row builders.
    val uiState: State<ChatsUiState> = viewModel.state.collectAsState()
    val state = uiState.value
    val chats = state.chats
    // The empty state appears only when there are no chats and no folders. With folders but no
    // chats, the list is still drawn so the folder bar stays reachable.
    if (chats.isEmpty() && state.folders.folders.isEmpty()) {
        // contentPadding goes on this Box because no LazyColumn is drawn to apply it.
        Box(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            ChatsEmptyState(
                isLoading = state.loading,
                error = state.error,
                onRetry = viewModel::refresh,
            )
        }
        // Returning here means the search field and the chat menu are not drawn in the empty
        // state.
        return
    }
    // This counts chats, not messages: unread counts 3, 0 and 5 give 2.
    val unreadChats = chats.count { it.unreadCount > 0 }
    // contentPadding is applied inside the list, so rows scroll under the header and bar while the
    // first and last rows can still come to rest clear of them.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        // The search field is the first list item, so it scrolls away with the list; its fixed key
        // keeps the field and its focus stable as the items below change.
        item(key = "search") { ChatSearchField(state.chatSearchQuery, viewModel::onChatSearchQueryChange, viewModel::clearChatSearch) }
        // While a query is typed the list gives way to the results: matching chats, then users,
        // groups and messages from the server.
        if (state.chatSearchActive) {
            chatSearchResults(state, viewModel, menuChat, uiState)
            // Returning from the builder skips the folder bar, the unread caption and the full
            // chat list while results are shown.
            return@LazyColumn
        }
        // The folder bar shows only once the user has folders; the "all chats" chip alone says
        // nothing.
        if (state.folders.folders.isNotEmpty()) {
            // The folder content is built while the list is being built and then run inside the
            // item's scope.
            val folders = ChatFoldersSection(viewModel, uiState)
            item(key = "folders") { folders(this) }
        }
        // With no unread chats, the caption item is left out entirely rather than showing a zero.
        if (unreadChats > 0) {
            val label = UnreadChatsLabelItem(unreadChats)
            item(key = "unread_label") { label(this) }
        }
        // Rows are keyed by chatHash, so each row keeps its identity when chats reorder, for
        // example after a pin or a new message.
        val row = ChatListItemContent(chats, viewModel, uiState, menuChat)
        items(
            count = chats.size,
            key = ChatListKeyFunction({ it.chatHash }, chats),
        ) { index -> row(this, index) }
    }
    // The menu sits outside the LazyColumn, so it does not depend on the row staying composed. Its
    // pinned flag is recomputed from pinnedHashes on every recomposition.
    menuChat.value?.let { chat ->
        ChatListMenu(chat, ChatMappers.isPinned(chat.chatHash, state.pinnedHashes), viewModel) { menuChat.value = null }
    }
}

/** The menu of a long-pressed chat row: pin or unpin it, or name a new folder. */
@Composable
private fun ChatListMenu(chat: ChatListItemUi, pinned: Boolean, viewModel: ChatsViewModel, onDismiss: () -> Unit) {
    // naming switches the menu into the folder-name dialog. The flag is remembered in this
    // composable, so it resets each time the menu opens for a chat.
    var naming by remember { mutableStateOf(false) }
    if (naming) {
        // The name is remembered only inside the naming branch, so it starts empty every time the
        // dialog opens.
        var name by remember { mutableStateOf("") }
        // Keyed on viewModel, so the same CreateFolderRef is reused across recompositions.
        val create = remember(viewModel) { CreateFolderRef(viewModel) }
        // Confirm passes the name as typed, which may be blank, and then dismisses. Dismissing
        // clears menuChat, which also drops the naming state.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.chats_folder_create)) },
            text = { OutlinedTextField(name, { name = it }, placeholder = { Text(stringResource(R.string.chats_folder_name_hint)) }, singleLine = true) },
            confirmButton = { TextButton(onClick = { create(name); onDismiss() }) { Text(stringResource(R.string.chats_folder_create_btn)) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        )
        // The early return keeps the dialog and the menu from ever being shown together.
        return
    }
    // expanded is always true: whether the menu is visible depends only on whether this composable
    // is called.
    FlowChatDialogMenu(expanded = true, onDismiss = onDismiss) {
        FlowChatMenuEntries(
            listOf(
                FlowChatMenuEntry(stringResource(if (pinned) R.string.chats_unpin else R.string.chats_pin), Icons.Outlined.PushPin) {
                    // The menu closes before the toggle. The label shows pin or unpin according to
                    // the pinned flag passed in.
                    onDismiss()
                    viewModel.toggleChatPin(chat.chatHash)
                },
                FlowChatMenuEntry(stringResource(R.string.chats_folder_create), Icons.Outlined.CreateNewFolder) { naming = true },
            ),
        )
    }
}

/** Round chat avatar: the photo, or the initials on the chat colour; favorites show a bookmark. */
@Composable
internal fun ChatAvatar(chat: ChatListItemUi, size: Dp) {
    // Groups prefer groupAvatarUrl and fall back to avatarUrl when it is blank; direct chats use
    // avatarUrl only.
    val url = if (chat.isGroup) chat.groupAvatarUrl.ifBlank { chat.avatarUrl } else chat.avatarUrl
    // parseColor throws on an empty or malformed string; the primary colour is used then.
    val bg = runCatching { Color(android.graphics.Color.parseColor(chat.avatarColor)) }
        .getOrDefault(FlowChatLightColors.primary)
    // The outer box is the same size as the circle, but it is not clipped, so the online dot can
    // overlay the edge without being cut off.
    Box(modifier = Modifier.size(size)) {
        // The self chat always uses the primary colour, whatever avatarColor holds.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (chat.isSelfChat) FlowChatLightColors.primary else bg),
            contentAlignment = Alignment.Center,
        ) {
            // Priority: the self-chat bookmark, then the photo, then the initials. The initials
            // are scaled to the avatar, so a 48dp avatar gives 48 × 0.36 = 17.28sp text.
            when {
                chat.isSelfChat -> Icon(
                    Icons.Outlined.BookmarkBorder,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(size * 0.5f),
                )
                // The photo is clipped to the same circle and drawn over the coloured background.
                url.isNotBlank() -> FlowChatAsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(CircleShape),
                )
                else -> Text(
                    text = chat.avatarLetters,
                    color = Color.White,
                    fontSize = (size.value * 0.36f).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFontFamily,
                )
            }
        }
        // The online dot is for people only; groups and the self chat have no presence.
        if (chat.isOnline && !chat.isGroup && !chat.isSelfChat) {
            // The dot is 26% of the avatar. The 2dp padding between the white and green layers
            // leaves a white ring, so a 48dp avatar gives a 12.48dp dot with an 8.48dp green
            // centre.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.26f)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF22C55E)),
            )
        }
    }
}

/**
 * One chat list row: avatar, name, last message (or the draft) and, unless [showTrailing] is
 * false, the time with the unread badge or the pin. [trailingOverride] replaces the trailing part.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatListRow(
    item: ChatListItemUi,
    isPinned: Boolean = false,
    showTrailing: Boolean = true,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    trailingOverride: (@Composable () -> Unit)? = null,
) {
    // combinedClickable handles both tap and long press on the whole row; the padding comes after
    // it, so the padded edges are touchable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every list row uses the same AvatarList token size, which keeps row heights uniform.
        ChatAvatar(item, FlowChatTokens.AvatarList)
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize while the mute
                // icon stays right after the text instead of being pushed to the far end.
                Text(
                    text = if (item.isSelfChat) stringResource(R.string.chats_favorites) else item.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = FlowChatLightColors.textDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The mute icon has a content description, so screen readers announce the muted
                // state.
                if (item.isMuted) {
                    Icon(
                        Icons.Outlined.NotificationsOff,
                        contentDescription = stringResource(R.string.chats_muted),
                        tint = FlowChatLightColors.textMuted,
                        modifier = Modifier.padding(start = 4.dp).size(14.dp),
                    )
                }
            }
            // A draft outranks the last message, as in the web client.
            val draft = item.draftPreview.isNotBlank()
            // The branch order picks the preview: draft first, then the last message, then the
            // no-messages placeholder. Only the draft is shown in red.
            Text(
                text = when {
                    // The label and the draft are joined with ": ", so draft "see you" shows as
                    // "<draft label>: see you".
                    draft -> stringResource(R.string.chats_draft_label) + ": " + item.draftPreview
                    item.lastMessage.isNotBlank() -> item.lastMessage
                    else -> stringResource(R.string.chats_no_messages)
                },
                modifier = Modifier.padding(top = 2.dp),
                color = if (draft) Color(0xFFEF4444) else FlowChatLightColors.textMuted,
                fontSize = 14.sp,
                fontFamily = interFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // trailingOverride wins even when showTrailing is false; the default trailing part shows
        // only when there is no override and showTrailing is true.
        if (trailingOverride != null) {
            trailingOverride()
        } else if (showTrailing) {
            // Right-aligned column: the time sits on top, with either the badge or the pin below
            // it.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = item.lastMessageTime,
                    color = FlowChatLightColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily,
                )
                when {
                    // The unread badge takes precedence over the pin, so a pinned chat with unread
                    // messages shows only the count. Muted chats get a grey badge instead of the
                    // primary colour.
                    item.unreadCount > 0 -> Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .heightIn(min = 20.dp)
                            .clip(CircleShape)
                            .background(if (item.isMuted) FlowChatLightColors.textMuted else FlowChatLightColors.primary)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The count is capped for display: 150 shows "99+", while 99 shows "99".
                        Text(
                            text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = interFontFamily,
                        )
                    }
                    // The pin appears only when there are no unread messages; unpinned chats with
                    // nothing unread show the time alone.
                    isPinned -> Icon(
                        Icons.Outlined.PushPin,
                        contentDescription = stringResource(R.string.chats_pinned),
                        tint = FlowChatLightColors.textMuted,
                        modifier = Modifier.padding(top = 4.dp).size(16.dp),
                    )
                }
            }
        }
    }
}

/** Small caption above the list telling how many chats have unread messages. */
@Composable
internal fun ChatUnreadGroupLabel(count: Int) {
    // The caption joins the label and the number, so a count of 2 gives "<label> · 2".
    Text(
        text = stringResource(R.string.chats_unread_group) + " · " + count,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
    )
}

/**
 * Horizontal folder chips: "all chats" first ([onSelect]), then each folder ([onPick] on tap,
 * [onLongPress] on a long press).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatFoldersBar(
    folders: List<ChatFolderUi>,
    selectedId: Int?,
    onSelect: () -> Unit,
    onLongPress: (Int) -> Unit,
    onPick: (Int?) -> Unit,
) {
    // Horizontal scrolling lets any number of chips fit on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "all" chip is selected when selectedId is null, and both a tap and a long press on
        // it call onSelect.
        ChatFolderChip(stringResource(R.string.chats_folder_all), selectedId == null, onSelect, onSelect)
        // Folders are ordered by ascending sortOrder, and sortedBy is stable, so equal orders keep
        // their input order. A tap passes the folder's id to onPick; a long press passes it to
        // onLongPress.
        folders.sortedBy { it.sortOrder }.forEach { folder ->
            ChatFolderChip(
                text = folder.name,
                selected = selectedId == folder.id,
                onClick = { onPick(folder.id) },
                onLongClick = { onLongPress(folder.id) },
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatFolderChip(text: String, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The clip comes before the background and the click handler, so the fill and the ripple
    // follow the rounded shape. The padding comes last, so the whole pill is touchable.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) FlowChatLightColors.primary else FlowChatLightColors.border.copy(alpha = 0.35f))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) Color.White else FlowChatLightColors.textDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFontFamily,
    )
}

/** Full-screen chat list for picking where shared files go. */
@Composable
internal fun ExternalShareChatPickerContent(
    chats: List<ChatListItemUi>,
    onPick: (ChatListItemUi) -> Unit,
    onDismiss: () -> Unit,
) {
    // A back-arrow header, with the chat list filling the rest of the screen below it.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                    tint = FlowChatLightColors.textDark,
                )
            }
            Text(
                text = stringResource(R.string.share_pick_chat_title),
                color = FlowChatLightColors.textDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
        // The row builder is created once outside the list. Rows are keyed by chatHash, as in the
        // main list.
        val row = ExternalShareChatPickerRow(chats, onPick)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(count = chats.size, key = ChatListKeyFunction({ it.chatHash }, chats)) { i -> row(this, i) }
        }
    }
}

/** The search line above the chat list, with a clear button once something is typed. */
@Composable
private fun ChatSearchField(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit) {
    // The field is fully hoisted: it shows the query from the view model state, and every
    // keystroke goes to onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        placeholder = { Text(stringResource(R.string.chats_search_placeholder), fontFamily = interFontFamily) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = FlowChatLightColors.textMuted) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                // The clear button exists only while the query is non-empty, and it only calls
                // onClear.
                IconButton(onClick = onClear) {
                    Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.chats_search_clear))
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
    )
}

/** Search results: chats whose name holds the query, then the server's users, groups and messages. */
private fun LazyListScope.chatSearchResults(
    state: ChatsUiState,
    viewModel: ChatsViewModel,
    menuChat: MutableState<ChatListItemUi?>,
    uiState: State<ChatsUiState>,
) {
    // Only local matching uses the trimmed query. It is a case-insensitive substring match, so "
    // ann " matches a chat named "Planning".
    val query = state.chatSearchQuery.trim()
    // A query that trims to empty matches every chat, since every name contains the empty string.
    val chats = state.chats.filter { it.name.contains(query, ignoreCase = true) }
    if (chats.isNotEmpty()) {
        item(key = "search_chats") { ChatSearchSectionLabel(R.string.chats_search_section_chats) }
        val row = ChatListItemContent(chats, viewModel, uiState, menuChat)
        // The "chat_" prefix keeps these keys apart from the user, group and message keys, which
        // have their own prefixes, and from the fixed "search_*" section keys.
        items(count = chats.size, key = ChatListKeyFunction({ "chat_" + it.chatHash }, chats)) { index -> row(this, index) }
    }
    val users = state.chatSearchUsers
    if (users.isNotEmpty()) {
        item(key = "search_users") { ChatSearchSectionLabel(R.string.chats_search_section_users) }
        // A tap clears the search first and then opens the chat with the user, passing the isBot
        // flag of the tapped entry.
        items(count = users.size, key = { "user_" + users[it].userHash }) { index ->
            ChatSearchUserItem(index, users) { hash ->
                viewModel.clearChatSearch()
                viewModel.openChatWithUser(hash, users[index].isBot)
            }
        }
    }
    val groups = state.chatSearchGroups
    if (groups.isNotEmpty()) {
        item(key = "search_groups") { ChatSearchSectionLabel(R.string.chats_search_section_groups) }
        // Group rows are built once; a tap goes to openChatSearchGroup.
        val row = ChatSearchGroupRowContent(groups, viewModel::openChatSearchGroup)
        items(count = groups.size, key = { "group_" + groups[it].chatHash }) { index -> with(row) { invoke(index) } }
    }
    val messages = state.messageSearchResults
    if (messages.isNotEmpty()) {
        item(key = "search_messages") { ChatSearchSectionLabel(R.string.chats_search_section_messages) }
        // A tap on a message result is handed to openChatFromMessageSearchResult.
        items(count = messages.size, key = { "message_" + messages[it].messageHash }) { index ->
            ChatSearchMessageItem(index, messages, viewModel::openChatFromMessageSearchResult)
        }
    }
    // "Nothing found" shows only after loading has finished and all four lists are empty. While
    // loading with no results, only the search field is drawn.
    if (!state.chatSearchLoading && chats.isEmpty() && users.isEmpty() && groups.isEmpty() && messages.isEmpty()) {
        item(key = "search_empty") {
            Text(
                stringResource(R.string.chats_search_empty),
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
            )
        }
    }
}

@Composable
private fun ChatSearchSectionLabel(res: Int) {
    // The section label takes a string resource id and is drawn as small bold muted text, indented
    // to line up with the rows.
    Text(
        stringResource(res),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = interFontFamily,
    )
}
