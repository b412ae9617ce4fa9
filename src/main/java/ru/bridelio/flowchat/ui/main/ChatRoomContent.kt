/*
 * Renders a chat room's message area with Compose. rememberMessageWithUpload lays per-message
 * upload progress from a shared StateFlow map over a message. ChatRoomMessageList shows a centred
 * spinner or an empty-state text when there are no messages. Otherwise it shows a reversed
 * LazyColumn whose rows come from chatRoomMessageListContent through
 * ChatRoomMessageListContentLambda. That function reads listItems back to front, so listItems runs
 * oldest to newest, and it adds a load-older row after all of them. ChatRoomContent forwards
 * everything it receives in one positional call to ChatRoomBoxContent and runs the result in its
 * own BoxScope.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatPreferencesUi
import ru.bridelio.flowchat.data.ChatRoomListItem
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.VoiceRecordResult
import ru.bridelio.flowchat.data.stableListKey
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * [msg] with the upload progress the flow holds for it (by temp id, else by hash); the same
 * instance while nothing is uploading for it.
 */
@Composable
internal fun rememberMessageWithUpload(
    msg: ChatMessageUi,
    uploadProgress: StateFlow<Map<String, Float>>,
): ChatMessageUi {
    // Collecting the flow as state makes every caller recompose whenever any entry of the progress
    // map changes, not only this message's entry.
    val progressMap by uploadProgress.collectAsState()
    // The first lookup uses the client temp id when there is one, else the hash; the second falls
    // back to the hash. Example: clientTempId "t1", hash "h1", map {"h1" to 0.4f}: "t1" misses,
    // "h1" gives 0.4f. With no temp id both lookups read the same key.
    val progress = progressMap[msg.clientTempId ?: msg.messageHash] ?: progressMap[msg.messageHash]
    // Keyed on msg and progress, so the copy is made once per change of either and reused across
    // recompositions. With no progress entry the caller's own instance comes back, so equality and
    // skipping downstream work as for an untouched message.
    return remember(msg, progress) { if (progress == null) msg else msg.copy(uploadProgress = progress) }
}

/**
 * The room's message list, newest at the bottom: a reversed LazyColumn, so item 0 is the latest
 * row and scrolling to 0 shows it. The load-older sentinel sits above the oldest row while the
 * server has more; the floating header and dock heights pad the content.
 */
@Composable
internal fun ChatRoomMessageList(
    loading: Boolean,
    messages: List<ChatMessageUi>,
    listItems: List<ChatRoomListItem>,
    groupByIndex: Array<MessageGroupPosition>,
    listState: LazyListState,
    compactLaneSide: Dp,
    trackedSize: Int,
    messageEnterAnimationEnabled: Boolean,
    loadingOlder: Boolean,
    hasMoreOlder: Boolean,
    skipAppearAnimationHashes: Set<String>,
    flashMessageHash: String?,
    uploadProgress: StateFlow<Map<String, Float>>,
    chat: ChatListItemUi,
    bubbleColors: ChatBubbleColors,
    httpClient: OkHttpClient,
    ownDisplayName: String,
    ownAvatarUrl: String,
    canDeleteOthersMessages: Boolean,
    messageSelectionActive: Boolean,
    selectedMessageHashes: Set<String>,
    menuMessageHash: String?,
    doubleTapReactionEnabled: Boolean,
    doubleTapReactionEmoji: String,
    messageActions: ChatRoomMessageActions,
    onOpenPhoto: (List<String>, Int, ChatMessageUi) -> Unit,
    onOpenMenu: (ChatMessageUi) -> Unit,
    onLongPress: (ChatMessageUi) -> Unit,
    onDismissMenu: () -> Unit,
    onStartSelection: (ChatMessageUi) -> Unit,
    onCopy: (ChatMessageUi) -> Unit,
    onCopyLink: (ChatMessageUi) -> Unit,
    onDelete: (ChatMessageUi) -> Unit,
    onEdit: (ChatMessageUi) -> Unit,
    onReply: (ChatMessageUi) -> Unit,
    onForward: (ChatMessageUi) -> Unit,
    onDownload: (ChatMessageUi) -> Unit,
    onReplyReferenceClick: (String) -> Unit,
    onLoadOlder: () -> Unit,
    topPadding: Dp,
    bottomPadding: Dp,
) {
    // The empty state depends on messages, not on listItems: if messages is empty, no separators
    // are drawn even when listItems has some. Returning before the LazyColumn means listState is
    // not attached to any list in this case.
    if (messages.isEmpty()) {
        // The same top and bottom padding as the list keeps the spinner or text centred in the
        // space between the floating header and the dock, not behind them.
        Box(modifier = Modifier.fillMaxSize().padding(top = topPadding, bottom = bottomPadding), contentAlignment = Alignment.Center) {
            if (loading) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            } else {
                Text(stringResource(R.string.chats_no_messages), color = FlowChatLightColors.textMuted, fontSize = 15.sp, fontFamily = interFontFamily)
            }
        }
        return
    }
    // The vertical content padding is the measured header or dock height plus an 8.dp gap.
    // Example: topPadding 56.dp gives 64.dp. compactLaneSide insets both sides equally.
    LazyColumn(
        state = listState,
        reverseLayout = true,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = compactLaneSide, end = compactLaneSide, top = topPadding + 8.dp, bottom = bottomPadding + 8.dp),
        content = ChatRoomMessageListContentLambda(
            listItems, hasMoreOlder, loadingOlder, groupByIndex, messages, trackedSize, messageEnterAnimationEnabled,
            skipAppearAnimationHashes, uploadProgress, flashMessageHash, chat, selectedMessageHashes, menuMessageHash,
            doubleTapReactionEnabled, messageSelectionActive, messageActions, bubbleColors, httpClient,
            canDeleteOthersMessages, doubleTapReactionEmoji, onOpenPhoto, onOpenMenu, onLongPress, onDismissMenu,
            onStartSelection, onCopy, onCopyLink, onDelete, onEdit, onReply, onForward, onDownload,
            onReplyReferenceClick, ownDisplayName, ownAvatarUrl, loading, onLoadOlder,
        ),
    )
}

/**
 * The rows of the room's reversed list ([ChatRoomMessageListContentLambda] hands them in, in its
 * field order): the newest row first, then up to the oldest, and the load-older sentinel above it
 * while the server has more.
 */
internal fun chatRoomMessageListContent(
    listItems: List<ChatRoomListItem>,
    hasMoreOlder: Boolean,
    loadingOlder: Boolean,
    groupByIndex: Array<MessageGroupPosition>,
    messages: List<ChatMessageUi>,
    trackedSize: Int,
    messageEnterAnimationEnabled: Boolean,
    skipAppearAnimationHashes: Set<String>,
    uploadProgress: StateFlow<Map<String, Float>>,
    flashMessageHash: String?,
    chat: ChatListItemUi,
    selectedMessageHashes: Set<String>,
    menuMessageHash: String?,
    doubleTapReactionEnabled: Boolean,
    messageSelectionActive: Boolean,
    messageActions: ChatRoomMessageActions,
    bubbleColors: ChatBubbleColors,
    httpClient: OkHttpClient,
    canDeleteOthersMessages: Boolean,
    doubleTapReactionEmoji: String,
    onOpenPhoto: (List<String>, Int, ChatMessageUi) -> Unit,
    onOpenMenu: (ChatMessageUi) -> Unit,
    onLongPress: (ChatMessageUi) -> Unit,
    onDismissMenu: () -> Unit,
    onStartSelection: (ChatMessageUi) -> Unit,
    onCopy: (ChatMessageUi) -> Unit,
    onCopyLink: (ChatMessageUi) -> Unit,
    onDelete: (ChatMessageUi) -> Unit,
    onEdit: (ChatMessageUi) -> Unit,
    onReply: (ChatMessageUi) -> Unit,
    onForward: (ChatMessageUi) -> Unit,
    onDownload: (ChatMessageUi) -> Unit,
    onReplyReferenceClick: (String) -> Unit,
    ownDisplayName: String,
    ownAvatarUrl: String,
    loading: Boolean,
    onLoadOlder: () -> Unit,
    listScope: LazyListScope?,
) = with(requireNotNull(listScope)) {
    // requireNotNull throws IllegalArgumentException when no list scope is given, so this must
    // only run inside a LazyColumn content block. Lazy index i maps to listItems[last - i].
    // Example: 3 items, last = 2, so index 0 (the bottom row in the reversed layout) is
    // listItems[2], the newest, and index 2 is listItems[0]. Empty listItems gives count 0, and
    // neither the key nor the content lambda runs.
    val last = listItems.lastIndex
    // Keys must be unique across all rows, because the lazy list rejects duplicates. The "day_"
    // and "unread_" prefixes keep separator keys apart, but two day separators with the same ymd
    // would clash. Stable keys let rows keep their state and scroll position when rows are added
    // at either end.
    items(
        count = listItems.size,
        key = { i ->
            when (val row = listItems[last - i]) {
                is ChatRoomListItem.DaySeparator -> "day_" + row.ymd
                is ChatRoomListItem.UnreadSeparator -> "unread_" + row.startHash
                is ChatRoomListItem.Message -> row.msg.stableListKey()
            }
        },
        contentType = { i -> listItems[last - i]::class.simpleName },
    ) { i ->
        ChatRoomMessageItemContent(
            listItems, last - i, groupByIndex, messages, trackedSize, messageEnterAnimationEnabled, loadingOlder,
            skipAppearAnimationHashes, uploadProgress, flashMessageHash, chat, selectedMessageHashes, menuMessageHash,
            doubleTapReactionEnabled, messageSelectionActive, messageActions, bubbleColors, httpClient,
            canDeleteOthersMessages, doubleTapReactionEmoji, onOpenPhoto, onOpenMenu, onLongPress, onDismissMenu,
            onStartSelection, onCopy, onCopyLink, onDelete, onEdit, onReply, onForward, onDownload,
            onReplyReferenceClick, ownDisplayName, ownAvatarUrl,
        )
    }
    // Emitted after every row, so it takes the highest lazy index, which in the reversed layout is
    // the visual top, above the oldest row. With hasMoreOlder false, scrolling up ends at the
    // oldest row.
    if (hasMoreOlder) {
        // LoadOlderItemContent returns a block that is run at once with the item scope as
        // receiver. The fixed key keeps this row's identity when older rows are added below it in
        // index order.
        item(key = "load_older") { LoadOlderItemContent(loadingOlder, loading, onLoadOlder)(this) }
    }
}

/**
 * The chat room drawn inside the stars background ([ChatRoomScreenBody]): every value goes to
 * [ChatRoomBoxContent] as given, the state holders by reference.
 */
@Composable
internal fun BoxScope.ChatRoomContent(
    chatWallpaperUrl: String,
    chat: ChatListItemUi,
    floatingBottomHeight: MutableState<Dp>,
    density: Density,
    floatInset: Dp,
    floatingTopHeight: MutableState<Dp>,
    onSetSelfDestructOnce: (Int?) -> Unit,
    onSetSelfDestructMode: (Boolean, Int?) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    showChatAppearanceEditor: Boolean,
    chatPreferences: ChatPreferencesUi?,
    savingChatAppearance: Boolean,
    httpClient: OkHttpClient,
    onUploadChatWallpaper: suspend (Uri) -> String,
    onCloseChatAppearanceEditor: () -> Unit,
    onSaveChatAppearance: (String?, String?) -> Unit,
    pendingForward: List<ChatMessageUi>,
    forwardShowAttribution: Boolean,
    onSetForwardShowAttribution: (Boolean) -> Unit,
    showDeleteChatDialog: MutableState<Boolean>,
    onDeleteChat: () -> Unit,
    deleteMessageTarget: MutableState<ChatMessageUi?>,
    onDelete: (ChatMessageUi) -> Unit,
    onDeleteForMe: (ChatMessageUi) -> Unit,
    showForwardPreview: MutableState<Boolean>,
    loading: Boolean,
    messages: List<ChatMessageUi>,
    listItems: List<ChatRoomListItem>,
    groupByIndex: Array<MessageGroupPosition>,
    compactLaneSide: Dp,
    loadingOlder: Boolean,
    hasMoreOlder: Boolean,
    skipAppearAnimationHashes: Set<String>,
    uploadProgress: StateFlow<Map<String, Float>>,
    bubbleColors: ChatBubbleColors,
    ownDisplayName: String,
    ownAvatarUrl: String,
    canDeleteOthersMessages: Boolean,
    messageSelectionActive: Boolean,
    selectedMessageHashes: Set<String>,
    doubleTapReactionEnabled: Boolean,
    doubleTapReactionEmoji: String,
    messageActions: ChatRoomMessageActions,
    listHost: ChatRoomListHost,
    onLoadOlder: () -> Unit,
    trackedSize: MutableIntState,
    messageEnterAnimationEnabled: MutableState<Boolean>,
    flashMessageHash: MutableState<String?>,
    menuMessage: MutableState<ChatMessageUi?>,
    downloadProgress: ChatDownloadProgress?,
    mentionSuggestions: List<ChatSearchUserUi>,
    onApplyMentionSuggestion: (String) -> Unit,
    botAwaitingStart: Boolean,
    canPost: Boolean,
    composeText: String,
    pendingPhotoUris: List<Uri>,
    pendingFileUris: List<Uri>,
    editingMessage: ChatMessageUi?,
    contactBlocked: MutableState<Boolean?>,
    onBotStart: () -> Unit,
    onRemovePendingPhoto: (Uri) -> Unit,
    onRemovePendingFile: (Uri) -> Unit,
    replyTo: ChatMessageUi?,
    onCancelForward: () -> Unit,
    onCancelReply: () -> Unit,
    onCancelEdit: () -> Unit,
    onComposeTextChange: (String) -> Unit,
    sending: Boolean,
    onSend: () -> Unit,
    onSendVoice: (VoiceRecordResult) -> Unit,
    voiceRecording: MutableState<Boolean>,
    showAttachSheet: MutableState<Boolean>,
    selfDestructMenuOpen: MutableState<Boolean>,
    headerElevated: State<Boolean>,
    contactLocalFirstName: String,
    contactLocalLastName: String,
    onRenameContact: (String, String?) -> Unit,
    e2eUi: ChatE2eUiState,
    e2eFingerprint: String?,
    onVerifyE2eDevice: () -> Unit,
    onClearMessageSelection: () -> Unit,
    onBack: () -> Unit,
    selectedCount: Int,
    onForwardSelectedMessages: () -> Unit,
    onDeleteSelectedMessages: () -> Unit,
    canDeleteSelected: Boolean,
    canModerateChat: Boolean,
    chatInfoOpen: MutableState<Boolean>,
    chatHeaderPeerBio: String,
    headerStatus: String?,
    headerStatusOnline: Boolean,
    displayedChatName: String,
    e2eDetailsOpen: MutableState<Boolean>,
    canBlockContact: Boolean,
    canManageContact: Boolean,
    isContact: Boolean,
    onSetBlocked: (Boolean) -> Unit,
    onToggleContact: () -> Unit,
    onStartAudioCall: () -> Unit,
    onStartVideoCall: () -> Unit,
    headerMenuOpen: MutableState<Boolean>,
    showRenameContactDialog: MutableState<Boolean>,
    headerSelfDestructMenuOpen: MutableState<Boolean>,
    activePlaybackId: State<String>,
    showScrollDownFab: State<Boolean>,
    feedRepository: FeedRepository,
    onOpenContactProfile: (String) -> Unit,
    onDownloadFile: (ChatMessageUi) -> Unit,
    onOpenGroupSettings: () -> Unit,
    onSetMuted: (Boolean) -> Unit,
    onLeaveChat: () -> Unit,
    onOpenChatAppearanceEditor: () -> Unit,
    onScheduleMessage: (Long) -> Unit,
) {
    // A single positional call: the order must match ChatRoomBoxContent's parameters exactly. Many
    // neighbours share a type (several MutableState<Boolean>, () -> Unit, Boolean), so a swap
    // compiles but wires the wrong state or action. The returned block runs with this BoxScope as
    // receiver, so it can align its children within the enclosing Box.
    ChatRoomBoxContent(
        chatWallpaperUrl, chat, floatingBottomHeight, density, floatInset, floatingTopHeight, onSetSelfDestructOnce,
        onSetSelfDestructMode, scope, listState, showChatAppearanceEditor, chatPreferences, savingChatAppearance,
        httpClient, onUploadChatWallpaper, onCloseChatAppearanceEditor, onSaveChatAppearance, pendingForward,
        forwardShowAttribution, onSetForwardShowAttribution, showDeleteChatDialog, onDeleteChat, deleteMessageTarget,
        onDelete, onDeleteForMe, showForwardPreview, loading, messages, listItems, groupByIndex, compactLaneSide,
        loadingOlder, hasMoreOlder, skipAppearAnimationHashes, uploadProgress, bubbleColors, ownDisplayName,
        ownAvatarUrl, canDeleteOthersMessages, messageSelectionActive, selectedMessageHashes, doubleTapReactionEnabled,
        doubleTapReactionEmoji, messageActions, listHost, onLoadOlder, trackedSize, messageEnterAnimationEnabled,
        flashMessageHash, menuMessage, downloadProgress, mentionSuggestions, onApplyMentionSuggestion,
        botAwaitingStart, canPost, composeText, pendingPhotoUris, pendingFileUris, editingMessage, contactBlocked,
        onBotStart, onRemovePendingPhoto, onRemovePendingFile, replyTo, onCancelForward, onCancelReply, onCancelEdit,
        onComposeTextChange, sending, onSend, onSendVoice, voiceRecording, showAttachSheet, selfDestructMenuOpen,
        headerElevated, contactLocalFirstName, contactLocalLastName, onRenameContact, e2eUi, e2eFingerprint,
        onVerifyE2eDevice, onClearMessageSelection, onBack, selectedCount, onForwardSelectedMessages,
        onDeleteSelectedMessages, canDeleteSelected, canModerateChat, chatInfoOpen, chatHeaderPeerBio, headerStatus,
        headerStatusOnline, displayedChatName, e2eDetailsOpen, canBlockContact, canManageContact, isContact,
        onSetBlocked, onToggleContact, onStartAudioCall, onStartVideoCall, headerMenuOpen, showRenameContactDialog,
        headerSelfDestructMenuOpen, activePlaybackId, showScrollDownFab, feedRepository, onOpenContactProfile,
        onDownloadFile, onOpenGroupSettings, onSetMuted, onLeaveChat, onOpenChatAppearanceEditor, onScheduleMessage,
    ).invoke(this)
}
