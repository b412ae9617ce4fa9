/*
 * Draws the chat info screen over a room and switches between its main page and one list of shared
 * media, held in a route state tied to the chat hash. Shared media are worked out from the
 * messages already loaded and counted per category on the main page. The media category is shown
 * as a three-column grid built by chatInfoGridContent, while the other categories are shown as a
 * one-column list of labelled rows. Leaving a group or channel goes through a confirmation dialog
 * driven by a boolean state, which setShowLeaveConfirm writes.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatSharedMediaCategory
import ru.bridelio.flowchat.data.ChatSharedMediaEntry
import ru.bridelio.flowchat.data.ChatSharedMediaExtractor
import ru.bridelio.flowchat.data.FeedDateFormat
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Red of the leave action on the chat info screen. */
internal val ChatInfoDangerColor = Color(0xFFE64646)

/**
 * Writes the flag that shows the leave dialog; the leave button sets it to true, and both
 * dismissing and cancelling set it back to false.
 */
internal fun setShowLeaveConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The chat info screen over the room: who the chat is with, mute, appearance, group settings,
 * the shared media found in the loaded messages by category, and leaving a group or channel.
 * A category opens its list ([ChatInfoRoute.MediaList]); back returns to the main page, and from
 * there closes the overlay. Older messages can be loaded to find more media.
 */
@Composable
internal fun ChatInfoOverlay(
    chat: ChatListItemUi,
    messages: List<ChatMessageUi>,
    hasMoreOlder: Boolean,
    loadingOlder: Boolean,
    feedRepository: FeedRepository,
    httpClient: OkHttpClient,
    onClose: () -> Unit,
    onOpenContactProfile: (String) -> Unit,
    onLoadOlder: () -> Unit,
    onDownloadFile: (ChatMessageUi) -> Unit,
    onOpenGroupSettings: () -> Unit,
    onSetMuted: (Boolean) -> Unit,
    onLeaveChat: () -> Unit,
    onOpenChatAppearanceEditor: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The route is keyed on chatHash, so opening another chat starts again on the main page, while
    // new messages in the same chat keep the list that is open.
    var route by remember(chat.chatHash) { mutableStateOf<ChatInfoRoute>(ChatInfoRoute.Main) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    // Extraction runs again only when the messages list changes, so loading older messages
    // refreshes both the counts and the lists.
    val shared = remember(messages) { ChatSharedMediaExtractor.extract(messages) }
    // System back acts like the back icon below: from a media list it returns to the main page,
    // and only from the main page does it close the overlay.
    androidx.activity.compose.BackHandler {
        if (route == ChatInfoRoute.Main) onClose() else route = ChatInfoRoute.Main
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FlowChatLightColors.bg)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            IconButton(onClick = { if (route == ChatInfoRoute.Main) onClose() else route = ChatInfoRoute.Main }, content = chatInfoBackIcon)
            // The route is copied into a local val because a delegated var cannot be smart cast to
            // MediaList to read its category.
            val current = route
            Text(
                text = if (current is ChatInfoRoute.MediaList) stringResource(categoryTitle(current.category)) else stringResource(R.string.chat_info_title),
                color = FlowChatLightColors.textDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
        when (val current = route) {
            ChatInfoRoute.Main -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        ChatAvatar(chat, 88.dp)
                        Text(
                            text = if (chat.isSelfChat) stringResource(R.string.chats_favorites) else chat.name,
                            modifier = Modifier.padding(top = 12.dp),
                            color = FlowChatLightColors.textDark,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = interFontFamily,
                        )
                        // The profile link shows only for one-to-one chats that have a non-blank
                        // contact hash, so groups and the self chat never show it.
                        if (!chat.isGroup && !chat.isSelfChat && chat.contactHash.isNotBlank()) {
                            TextButton(onClick = { onOpenContactProfile(chat.contactHash) }) {
                                Text(stringResource(R.string.chat_info_open_profile), color = FlowChatLightColors.primary, fontFamily = interFontFamily)
                            }
                        }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text(stringResource(R.string.chat_info_mute), modifier = Modifier.weight(1f), color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily)
                        // The switch reflects chat.isMuted and only reports the toggle, so its
                        // position changes once the caller supplies an updated chat.
                        Switch(checked = chat.isMuted, onCheckedChange = onSetMuted)
                    }
                }
                item { ChatInfoRow(stringResource(R.string.chat_info_appearance), null, onOpenChatAppearanceEditor) }
                // Group settings show only for groups or channels where the user's role is exactly
                // "owner" or "admin"; the title then depends on isChannel.
                if (chat.isGroup && (chat.role == "owner" || chat.role == "admin")) {
                    item { ChatInfoRow(stringResource(if (chat.isChannel) R.string.group_settings_title_channel else R.string.group_settings_title_group), null, onOpenGroupSettings) }
                }
                // One row per category, in enum order. The count is the number of entries found in
                // the loaded messages, and a category with none shows 0 rather than hiding the
                // count.
                ChatSharedMediaCategory.entries.forEach { category ->
                    item { ChatInfoRow(stringResource(categoryTitle(category)), shared[category]?.size ?: 0) { route = ChatInfoRoute.MediaList(category) } }
                }
                // Any group member whose role is not "owner" gets the leave action, so an owner
                // cannot leave from this screen.
                if (chat.isGroup && chat.role != "owner") {
                    item {
                        TextButton(onClick = { setShowLeaveConfirm(showLeaveConfirm, true) }, modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
                            Text(
                                stringResource(if (chat.isChannel) R.string.chat_info_leave_channel else R.string.chat_info_leave_group),
                                color = ChatInfoDangerColor,
                                fontFamily = interFontFamily,
                            )
                        }
                    }
                }
            }
            is ChatInfoRoute.MediaList -> if (current.category == ChatSharedMediaCategory.MEDIA) {
                // photoUrls skips entries without a photo URL, so its positions follow photos only
                // and not the entries list.
                val entries = shared[current.category].orEmpty()
                val photoUrls = entries.mapNotNull { it.photoUrl }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The grid content is built with arguments in chatInfoGridContent's parameter
                    // order and then applied to this grid scope. A video tap opens the player with
                    // the file, message hash and chat hash. A photo tap ignores the URL list and
                    // index and passes the loaded message with that hash to onDownloadFile.
                    ChatInfoGridContentLambda(
                        entries,
                        hasMoreOlder,
                        { file, messageHash -> context.startChatVideoPlayer(file, messageHash, chat.chatHash) },
                        photoUrls,
                        { _, _, messageHash -> messages.firstOrNull { it.messageHash == messageHash }?.let(onDownloadFile) },
                        chat.chatHash,
                        loadingOlder,
                        onLoadOlder,
                    )(this)
                }
            } else {
                // Voice, music and file entries are shown as a single column of text rows.
                val entries = shared[current.category].orEmpty()
                LazyVerticalGrid(
                    columns = GridCells.Fixed(1),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The empty notice spans the full line, so it is not squeezed into a cell.
                    if (entries.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { ChatInfoEmpty() }
                    // Items are keyed by entry id, so rows keep their identity when older messages
                    // add entries.
                    items(entries.size, key = { entries[it].id }) { index ->
                        val entry = entries[index]
                        // The label is the file name, otherwise the voice duration as minutes and
                        // seconds, otherwise empty. For example, 125000 ms gives s = 125 and "
                        // 2:05", and 59999 ms truncates to 59 and " 0:59".
                        val label = entry.file?.name ?: entry.voice?.let { v ->
                            val s = v.durationMs / 1000
                            stringResource(R.string.chats_voice) + String.format(" %d:%02d", s / 60, s % 60)
                        }.orEmpty()
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { messages.firstOrNull { it.messageHash == entry.messageHash }?.let(onDownloadFile) }
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        ) {
                            Text(label, color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The subtitle puts the formatted day before createdAt only when
                            // dayYmd is non-blank; otherwise it shows createdAt alone.
                            Text(
                                (if (entry.dayYmd.isNotBlank()) FeedDateFormat.formatDaySeparator(entry.dayYmd) + " " else "") + entry.createdAt,
                                color = FlowChatLightColors.textMuted,
                                fontSize = 12.sp,
                                fontFamily = interFontFamily,
                            )
                        }
                    }
                    // When older messages remain, the load button ends the list across the full
                    // width.
                    if (hasMoreOlder) item(span = { GridItemSpan(maxLineSpan) }) { ChatInfoLoadOlderButton(loadingOlder, onLoadOlder) }
                }
            }
        }
    }
    // The dialog stays open until one of its buttons or a dismiss clears the flag.
    if (showLeaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { setShowLeaveConfirm(showLeaveConfirm, false) },
            confirmButton = { ChatInfoMainScreenLeaveButton(showLeaveConfirm, onLeaveChat, chat)() },
            dismissButton = { TextButton(onClick = { setShowLeaveConfirm(showLeaveConfirm, false) }, content = chatInfoCancelLabel) },
            text = {
                Text(
                    stringResource(if (chat.isChannel) R.string.chat_info_leave_confirm_channel else R.string.chat_info_leave_confirm_group),
                    fontFamily = interFontFamily,
                )
            },
        )
    }
}

/**
 * Maps each category to its title string. Because the when is used as an expression and must be
 * exhaustive, adding a category will not compile until it has a title here.
 */
private fun categoryTitle(category: ChatSharedMediaCategory): Int = when (category) {
    ChatSharedMediaCategory.MEDIA -> R.string.chat_info_media
    ChatSharedMediaCategory.VOICE -> R.string.chat_info_voice
    ChatSharedMediaCategory.MUSIC -> R.string.chat_info_music
    ChatSharedMediaCategory.FILES -> R.string.chat_info_files
}

/** One tappable row of the info page, with an optional count at the end. */
@Composable
private fun ChatInfoRow(title: String, count: Int?, onClick: () -> Unit) {
    // The outer padding lies outside the background and click area, which leaves a gap between
    // rows. The inner padding lies inside, so the whole shaded shape responds to taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .background(FlowChatLightColors.surface, FlowChatTokens.rowShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        Text(title, modifier = Modifier.weight(1f), color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily)
        // A null count hides the number entirely: the appearance and settings rows pass null,
        // while the category rows pass 0 when they have no entries.
        if (count != null) Text(count.toString(), color = FlowChatLightColors.textMuted, fontSize = 14.sp, fontFamily = interFontFamily)
    }
}

/**
 * Shown as the only content of a list or grid whose category has no entries.
 */
@Composable
private fun ChatInfoEmpty() {
    Text(stringResource(R.string.chat_info_empty), modifier = Modifier.padding(16.dp), color = FlowChatLightColors.textMuted, fontFamily = interFontFamily)
}

/** Loads older messages of the chat to find more shared media; a spinner while they load. */
@Composable
private fun ChatInfoLoadOlderButton(loadingOlder: Boolean, onLoadOlder: () -> Unit) {
    // The button is disabled while loading so it cannot start a second load, and its content swaps
    // to a spinner for that time.
    OutlinedButton(
        onClick = onLoadOlder,
        enabled = !loadingOlder,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        content = if (loadingOlder) chatInfoLoadingOlderSpinner else chatInfoLoadOlderLabel,
    )
}

/** The date over one day's media in chat info, like the room's day separators. */
@Composable
internal fun ChatSharedMediaDayHeader(ymd: String) {
    // Formats the yyyy-mm-dd-style day through FeedDateFormat and reuses the room's separator look
    // with extra vertical padding.
    ChatDaySeparator(FeedDateFormat.formatDaySeparator(ymd), Modifier.padding(vertical = 6.dp))
}

/**
 * The media grid of chat info ([ChatInfoGridContentLambda] hands it in, in its field order): a day
 * header over each day's tiles, newest first, and the button that loads older messages.
 */
internal fun chatInfoGridContent(
    entries: List<ChatSharedMediaEntry>,
    hasMoreOlder: Boolean,
    onVideoClick: (ChatFileAttachment, String) -> Unit,
    photoUrls: List<String>,
    onPhotoClick: (List<String>, Int, String) -> Unit,
    chatHash: String,
    loadingOlder: Boolean,
    onLoadOlder: () -> Unit,
    gridScope: LazyGridScope,
) = with(gridScope) {
    // With no entries, a full-width empty notice is added and the loop below adds nothing.
    if (entries.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { ChatInfoEmpty() }
    // The cell renderer is built once for all tiles. It turns a nullable video message hash into
    // "" and gives photo taps the hash of the tapped entry.
    val cell = ChatSharedMediaItemLambda(entries, { file, messageHash -> onVideoClick(file, messageHash.orEmpty()) }, photoUrls, { urls, index, entry -> onPhotoClick(urls, index, entry.messageHash) }, chatHash)
    // A header goes before an entry whose day differs from the previous entry's day; for the first
    // entry getOrNull(-1) is null, so it always gets one. For days A, A, B, headers go before
    // positions 0 and 2, and entries with a blank day get no header.
    entries.forEachIndexed { index, entry ->
        if (entry.dayYmd.isNotBlank() && entry.dayYmd != entries.getOrNull(index - 1)?.dayYmd) {
            item(key = "day_" + entry.dayYmd, span = { GridItemSpan(maxLineSpan) }) { ChatSharedMediaDayHeaderItem(entry.dayYmd)(this) }
        }
        // Each tile takes one cell and is keyed by entry id. The index passed in is its position
        // in entries, not in photoUrls.
        item(key = entry.id) { cell(this, index) }
    }
    // The load-older button follows the last tile across the full width, only while older messages
    // remain.
    if (hasMoreOlder) item(span = { GridItemSpan(maxLineSpan) }) { ChatInfoLoadOlderButton(loadingOlder, onLoadOlder) }
}
