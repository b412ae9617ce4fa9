/*
 * Composes the open chat. It remembers the room's UI holders (dialog and menu flags, measured
 * heights, scroll state, the tracked list size), derives the list rows, sender grouping and header
 * status from ChatsUiState, and wraps ChatsViewModel methods in callback bundles. On each
 * recomposition it builds a new ChatRoomScreenBody and invokes it right away. Plain values
 * therefore reach the room as snapshots of that pass, while the remembered holders keep their
 * state between passes. Effects run beside the body: scrolling to the newest row, chaining voice
 * playback and looking up whether the peer is blocked. The attach and emoji sheets are composed
 * before the body; the link confirmation and sticker import dialogs come after it.
 */
package ru.bridelio.flowchat.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.buildChatRoomListItems
import ru.bridelio.flowchat.data.firstUnreadIncomingHash
import ru.bridelio.flowchat.data.stableListKey
import ru.bridelio.flowchat.ui.components.ChatAttachChooserSheet
import ru.bridelio.flowchat.ui.components.ChatEmojiPickerSheet
import ru.bridelio.flowchat.ui.components.messageGroupPosition
import ru.bridelio.flowchat.ui.components.rememberChatMediaPickers
import ru.bridelio.flowchat.ui.components.rememberOneShotLocationRequest
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatColors
import ru.bridelio.flowchat.ui.theme.chatBubbleColors

/**
 * The open chat: keeps the room's screen state (menus, dialogs, measured heights, the list) and
 * builds [ChatRoomScreenBody] from [ChatsUiState] and the [ChatsViewModel] actions.
 */
@Composable
internal fun ChatRoomScreen(
    chatsVm: ChatsViewModel,
    state: ChatsUiState,
    chat: ChatListItemUi,
    session: SavedSession,
    ownAvatarUrl: String,
    httpClient: OkHttpClient,
    feedRepository: FeedRepository,
    defaultChatWallpaperUrl: String,
    chatThemePreset: ChatThemePreset,
    chatCompactAlign: Boolean,
    doubleTapReactionEnabled: Boolean,
    doubleTapReactionEmoji: String,
    onOpenAuthor: (String) -> Unit,
    onOpenFeedPost: (String) -> Unit,
    onOpenMention: (String) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val dark = FlowChatColors.isDark
    // Keyed by chatHash, so opening another chat starts from a fresh scroll position, while
    // recompositions of the same chat keep the current one.
    val listState = remember(chat.chatHash) { androidx.compose.foundation.lazy.LazyListState() }
    // Both heights start at 0.dp. The room content writes its measured values back into these
    // holders.
    val floatingBottomHeight = remember { mutableStateOf(0.dp) }
    val floatingTopHeight = remember { mutableStateOf(0.dp) }
    // Holders remembered without a key keep their value if chatHash changes while this screen
    // stays composed; the keyed ones, such as trackedSize, reset.
    val showDeleteChatDialog = remember { mutableStateOf(false) }
    // Non-null while the delete confirmation for that message should be shown; onDelete in
    // messageActions sets it.
    val deleteMessageTarget = remember { mutableStateOf<ru.bridelio.flowchat.data.ChatMessageUi?>(null) }
    val showForwardPreview = remember { mutableStateOf(false) }
    // Int.MAX_VALUE means the first page has not been seen yet for this chat. The effect below
    // replaces it with the loaded size.
    val trackedSize = remember(chat.chatHash) { mutableIntStateOf(Int.MAX_VALUE) }
    val messageEnterAnimationEnabled = remember { mutableStateOf(true) }
    // Set by a tap on a reply reference, just before the list scrolls to the quoted message.
    val flashMessageHash = remember { mutableStateOf<String?>(null) }
    // Non-null while the external link confirmation dialog is shown.
    val pendingExternalUrl = remember { mutableStateOf<String?>(null) }
    // The message whose menu is open. A tap, a long press or a photo tap sets it, and
    // onDismissMenu clears it.
    val menuMessage = remember { mutableStateOf<ru.bridelio.flowchat.data.ChatMessageUi?>(null) }
    // Null means unknown. It stays null for groups, self chats, a blank contactHash, or when the
    // lookup throws.
    val contactBlocked = remember(chat.chatHash) { mutableStateOf<Boolean?>(null) }
    val voiceRecording = remember { mutableStateOf(false) }
    val showAttachSheet = remember { mutableStateOf(false) }
    // Set by the attach sheet's "Telegram stickers" row.
    val telegramStickerImportOpen = remember { mutableStateOf(false) }
    val selfDestructMenuOpen = remember { mutableStateOf(false) }
    // Keyed by chat, so the info panel closes when another chat opens.
    val chatInfoOpen = remember(chat.chatHash) { mutableStateOf(false) }
    val e2eDetailsOpen = remember { mutableStateOf(false) }
    val headerMenuOpen = remember { mutableStateOf(false) }
    val showRenameContactDialog = remember { mutableStateOf(false) }
    val headerSelfDestructMenuOpen = remember { mutableStateOf(false) }
    // Recomposes this screen whenever FeedMusicPlayer.identity emits.
    val identity by FeedMusicPlayer.identity.collectAsState()
    // A stable State whose value follows identity, so the body can read the current playback id
    // without being handed a new holder.
    val activePlaybackId = rememberUpdatedState(identity)
    // derivedStateOf lets readers recompose only when the boolean flips, not on every scroll
    // frame.
    val headerElevated = remember(listState) { derivedStateOf { listState.canScrollForward } }
    // True from first visible index 3 onward. Index 0 is the row the effect below scrolls to for
    // the newest message.
    val showScrollDownFab = remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
    val messages = state.messages
    // The playback listener is registered once per chat. These State wrappers let it read the
    // current messages and client instead of the ones captured at registration.
    val messagesState = rememberUpdatedState(messages)
    val httpClientState = rememberUpdatedState(httpClient)

    // Only messages that arrive after the first page animate in. A new message shows at once
    // while the reader is at the latest ones.
    LaunchedEffect(chat.chatHash, state.messagesLoading, messages.lastOrNull()?.stableListKey()) {
        // Skips while loading, so trackedSize is never taken from an empty or partial list.
        if (state.messagesLoading) return@LaunchedEffect
        // The first run after loading records the page size, for example 50. Later runs come only
        // from a new last-message key: if the reader is at index 0 or 1 the list animates to 0; at
        // index 5 it stays put.
        if (trackedSize.intValue == Int.MAX_VALUE) trackedSize.intValue = messages.size
        else if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
    }
    // A voice or audio message that ends plays the next one of this chat.
    DisposableEffect(chat.chatHash) {
        // Replaces any listener registered earlier. When a track ends, the next item of this chat
        // is chosen from the ended id and the current messagesState.
        FeedMusicPlayer.setOnPlaybackEndedListener { ended ->
            scope.launch { chatRoomPlayNextChain(context, ended, chat, httpClientState, messagesState) }
        }
        // The returned DisposableEffectResult is what runs when chatHash changes or the screen
        // leaves composition.
        ChatRoomScreenDisposable()
    }
    LaunchedEffect(chat.chatHash, chat.contactHash) {
        // Only direct chats with a real peer have a block state to look up.
        if (!chat.isGroup && !chat.isSelfChat && chat.contactHash.isNotBlank()) {
            // runCatching turns a thrown failure into null, leaving the state unknown.
            contactBlocked.value = runCatching { chatsVm.isContactBlocked(chat.contactHash) }.getOrNull()
        }
    }

    // Keyed on messages.isEmpty() rather than messages. It is computed once when the first page
    // arrives, so later messages do not move the unread separator.
    val unreadHash = remember(chat.chatHash, state.unreadAtOpen, messages.isEmpty()) { firstUnreadIncomingHash(messages, state.unreadAtOpen) }
    // Rebuilt whenever the message list instance or the unread anchor changes.
    val listItems = remember(messages, unreadHash) { buildChatRoomListItems(messages, unreadHash) }
    // One entry per message, indexed like messages (not listItems) and decided by neighbouring
    // senderHash values.
    val groupByIndex = remember(messages) { Array(messages.size) { i -> messageGroupPosition(i, messages) { messages[it].senderHash } } }
    val contact = state.contacts[chat.contactHash]
    // Order matters. Groups show the online count, or nothing while it is unknown. Self and bot
    // chats show nothing. Typing wins over online, and last-seen text is the fallback.
    val headerStatus = when {
        chat.isGroup -> state.chatHeaderGroupOnline?.let { stringResource(R.string.chats_group_online_many, it) }
        chat.isSelfChat || chat.isBot -> null
        state.peerTyping -> stringResource(R.string.chats_typing)
        chat.isOnline -> stringResource(R.string.chats_online)
        else -> chat.contactLastSeen
    }
    fun copy(text: String, label: String) {
        // Puts plain text with the given label on the system clipboard.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
    // Keyed on chatsVm and chatHash because the lambdas capture chat. Copy uses the content text,
    // falling back to text when it is blank. A copied link is the chat hash, a slash and the
    // message hash.
    val messageActions = remember(chatsVm, chat.chatHash) {
        ChatRoomMessageActions(
            onToggleReaction = chatsVm::toggleMessageReaction,
            onCopy = { copy(it.content.text.ifBlank { it.text }, "message") },
            onCopyLink = { copy(chat.chatHash + "/" + it.messageHash, "link") },
            onDelete = { deleteMessageTarget.value = it },
            onEdit = chatsVm::startEdit,
            onReply = chatsVm::startReply,
            onForward = chatsVm::openForwardMessage,
            onDownload = chatsVm::downloadMessageAttachment,
            onBotCallback = chatsVm::sendBotCallback,
            onMentionClick = onOpenMention,
            onHashtagClick = onOpenMention,
            onRevealSelfDestruct = chatsVm::revealSelfDestructMessage,
            onRetryFailed = chatsVm::retryFailedMessage,
            onOpenFeedPost = onOpenFeedPost,
            onRequestOpenUrl = { url -> pendingExternalUrl.value = url },
            onStartSelection = chatsVm::startMessageSelection,
            onToggleSelection = chatsVm::toggleMessageSelection,
        )
    }
    // Also keyed on listItems because onReplyReferenceClick indexes the captured list. Position p
    // maps to list index size-1-p: with 10 items and a match at 2, it scrolls to 7. With no match,
    // indexOfFirst gives -1, the result is size, which is out of range, and nothing happens.
    val listHost = remember(chatsVm, messageActions, listItems, listState) {
        ChatRoomListHost(
            // No photo viewer stands in the room yet; a tap on a photo opens its message's menu,
            // which offers the download.
            onOpenPhoto = { _, _, msg -> menuMessage.value = msg },
            onOpenMenu = { menuMessage.value = it },
            onLongPress = { menuMessage.value = it },
            onDismissMenu = { menuMessage.value = null },
            onStartSelection = { chatsVm.startMessageSelection(it.messageHash) },
            onCopy = messageActions.onCopy,
            onCopyLink = messageActions.onCopyLink,
            onDelete = messageActions.onDelete,
            onEdit = messageActions.onEdit,
            onReply = messageActions.onReply,
            onForward = messageActions.onForward,
            onDownload = messageActions.onDownload,
            onReplyReferenceClick = { hash ->
                val index = listItems.size - 1 - listItems.indexOfFirst { it is ru.bridelio.flowchat.data.ChatRoomListItem.Message && it.msg.messageHash == hash }
                if (index in listItems.indices) {
                    flashMessageHash.value = hash
                    // The scroll runs in the screen's scope, so it is cancelled if the screen
                    // leaves composition.
                    scope.launch { listState.animateScrollToItem(index) }
                }
            },
        )
    }
    // Only loaded messages count. A selected hash whose message is not in the list adds nothing to
    // canDeleteSelected.
    val selected = messages.filter { it.messageHash in state.selectedMessageHashes }
    // Picked photos and files are handed to chatsVm through the two action objects.
    val pickers = rememberChatMediaPickers(AddPendingPhotosAction(chatsVm), AddPendingFilesAction(chatsVm))
    // A one-shot location request. On failure it shows a short error toast.
    val shareLocation = rememberOneShotLocationRequest(SendLocationAction(chatsVm)) {
        android.widget.Toast.makeText(context, R.string.chats_location_error, android.widget.Toast.LENGTH_SHORT).show()
    }
    // Opened by the attach sheet's emoji row.
    val showEmojiPicker = remember { mutableStateOf(false) }
    // The sheet is composed only while its flag is true; onDismiss clears the flag.
    if (showAttachSheet.value) {
        ChatAttachChooserSheet(
            onDismiss = { showAttachSheet.value = false },
            onPickMedia = pickers.pickMedia,
            onPickFile = pickers.pickFiles,
            onShareLocation = shareLocation,
            onImportTelegramStickers = { telegramStickerImportOpen.value = true },
            onPickEmoji = { showEmojiPicker.value = true },
        )
    }
    // A sticker goes out as its own message; an emoji joins the composer's text.
    if (showEmojiPicker.value) {
        // A picked value starting with the sticker prefix is sent at once. Anything else is
        // appended to the end of the current composeText.
        ChatEmojiPickerSheet(httpClient, onDismiss = { showEmojiPicker.value = false }) { picked ->
            if (picked.startsWith("[sticker:")) chatsVm.sendSticker(picked) else chatsVm.onComposeTextChange(state.composeText + picked)
        }
    }
    // The wallpaper and theme preset prefer the chat's own non-blank values over the app defaults.
    // canPost is false when the channel forbids posting or the direct chat is send-blocked.
    // canDeleteSelected needs a non-empty selection and either the right to delete others'
    // messages or every selected message being outgoing.
    ChatRoomScreenBody(
        dark = dark,
        modifier = Modifier,
        chatWallpaperUrl = state.chatPreferences?.wallpaperUrl?.takeIf { it.isNotBlank() } ?: defaultChatWallpaperUrl,
        chat = chat,
        floatingBottomHeight = floatingBottomHeight,
        density = density,
        floatInset = 8.dp,
        floatingTopHeight = floatingTopHeight,
        onSetSelfDestructOnce = chatsVm::setSelfDestructOnce,
        onSetSelfDestructMode = chatsVm::setSelfDestructMode,
        scope = scope,
        listState = listState,
        showChatAppearanceEditor = state.showChatAppearanceEditor,
        chatPreferences = state.chatPreferences,
        savingChatAppearance = state.savingChatAppearance,
        httpClient = httpClient,
        onUploadChatWallpaper = chatsVm::uploadChatWallpaper,
        onCloseChatAppearanceEditor = chatsVm::closeChatAppearanceEditor,
        onSaveChatAppearance = chatsVm::saveChatAppearance,
        pendingForward = state.pendingForward,
        forwardShowAttribution = state.forwardShowAttribution,
        onSetForwardShowAttribution = chatsVm::setForwardShowAttribution,
        showDeleteChatDialog = showDeleteChatDialog,
        onDeleteChat = chatsVm::deleteOpenChat,
        deleteMessageTarget = deleteMessageTarget,
        onDelete = { chatsVm.deleteMessage(it, forMe = false) },
        onDeleteForMe = { chatsVm.deleteMessage(it, forMe = true) },
        showForwardPreview = showForwardPreview,
        loading = state.messagesLoading,
        messages = messages,
        listItems = listItems,
        groupByIndex = groupByIndex,
        compactLaneSide = if (chatCompactAlign) 24.dp else 0.dp,
        loadingOlder = state.loadingOlderMessages,
        hasMoreOlder = state.messagesHasMore,
        skipAppearAnimationHashes = state.skipAppearAnimationHashes,
        uploadProgress = chatsVm.uploadProgress,
        bubbleColors = chatBubbleColors(ChatThemePreset.fromStorage(state.chatPreferences?.themePreset?.ifBlank { null } ?: chatThemePreset.storageKey), dark),
        ownDisplayName = session.userName,
        ownAvatarUrl = ownAvatarUrl,
        canDeleteOthersMessages = state.canDeleteOthersMessages,
        messageSelectionActive = state.messageSelectionActive,
        selectedMessageHashes = state.selectedMessageHashes,
        doubleTapReactionEnabled = doubleTapReactionEnabled,
        doubleTapReactionEmoji = doubleTapReactionEmoji,
        messageActions = messageActions,
        listHost = listHost,
        onLoadOlder = chatsVm::loadOlderMessages,
        trackedSize = trackedSize,
        messageEnterAnimationEnabled = messageEnterAnimationEnabled,
        flashMessageHash = flashMessageHash,
        menuMessage = menuMessage,
        downloadProgress = state.downloadProgress,
        mentionSuggestions = state.mentionSuggestions,
        onApplyMentionSuggestion = chatsVm::applyMentionSuggestion,
        botAwaitingStart = state.botAwaitingStart,
        canPost = state.channelCanPost && !state.dmSendBlocked,
        composeText = state.composeText,
        pendingPhotoUris = state.pendingPhotoUris,
        pendingFileUris = state.pendingFileUris,
        editingMessage = state.editingMessage,
        contactBlocked = contactBlocked,
        onBotStart = chatsVm::botStartChat,
        onRemovePendingPhoto = chatsVm::removePendingPhoto,
        onRemovePendingFile = chatsVm::removePendingFile,
        replyTo = state.replyTo,
        onCancelForward = chatsVm::cancelPendingForward,
        onCancelReply = chatsVm::cancelReply,
        onCancelEdit = chatsVm::cancelEdit,
        onComposeTextChange = chatsVm::onComposeTextChange,
        sending = state.sending,
        onSend = chatsVm::sendMessage,
        onSendVoice = chatsVm::sendVoiceMessage,
        voiceRecording = voiceRecording,
        showAttachSheet = showAttachSheet,
        selfDestructMenuOpen = selfDestructMenuOpen,
        headerElevated = headerElevated,
        contactLocalFirstName = contact?.localFirstName.orEmpty(),
        contactLocalLastName = contact?.localLastName.orEmpty(),
        // Contact names and the contact toggle belong to the contacts screen, which is not part of
        // the room yet (canManageContact hides both).
        onRenameContact = { _, _ -> },
        e2eUi = state.e2eUi,
        e2eFingerprint = state.e2eFingerprint,
        onVerifyE2eDevice = chatsVm::verifyOpenChatDevice,
        onClearMessageSelection = chatsVm::clearMessageSelection,
        onBack = chatsVm::closeChat,
        selectedCount = state.selectedMessageHashes.size,
        onForwardSelectedMessages = chatsVm::openForwardSelectedMessages,
        onDeleteSelectedMessages = chatsVm::deleteSelectedMessages,
        canDeleteSelected = selected.isNotEmpty() && (state.canDeleteOthersMessages || selected.all { it.isOutgoing }),
        canModerateChat = chat.role == "owner" || chat.role == "admin",
        chatInfoOpen = chatInfoOpen,
        chatHeaderPeerBio = state.chatHeaderPeerBio,
        headerStatus = headerStatus,
        headerStatusOnline = !chat.isGroup && chat.isOnline,
        displayedChatName = contact?.displayName?.takeIf { it.isNotBlank() } ?: chat.name,
        e2eDetailsOpen = e2eDetailsOpen,
        canBlockContact = !chat.isGroup && !chat.isSelfChat && !chat.isBot && chat.contactHash.isNotBlank(),
        canManageContact = false,
        isContact = contact != null,
        onSetBlocked = chatsVm::setOpenChatPeerBlocked,
        onToggleContact = {},
        onStartAudioCall = { chatsVm.startAudioCall() },
        onStartVideoCall = { chatsVm.startVideoCall() },
        headerMenuOpen = headerMenuOpen,
        showRenameContactDialog = showRenameContactDialog,
        headerSelfDestructMenuOpen = headerSelfDestructMenuOpen,
        activePlaybackId = activePlaybackId,
        showScrollDownFab = showScrollDownFab,
        feedRepository = feedRepository,
        onOpenContactProfile = onOpenAuthor,
        onDownloadFile = chatsVm::downloadMessageAttachment,
        onOpenGroupSettings = { chatsVm.openGroupSettings(chat) },
        onSetMuted = chatsVm::setOpenChatMuted,
        onLeaveChat = chatsVm::deleteOpenChat,
        onOpenChatAppearanceEditor = chatsVm::openChatAppearanceEditor,
        onScheduleMessage = ScheduleCurrentComposerMessageAction(chatsVm),
    ).invoke()
    // A link opens outside the app only once the reader confirms it.
    pendingExternalUrl.value?.let { url ->
        ExternalLinkConfirmDialog(
            url = url,
            onDismiss = { pendingExternalUrl.value = null },
            onConfirm = {
                pendingExternalUrl.value = null
                runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
            },
        )
    }
    // Shown while the flag set by the attach sheet's sticker row is true. Closing clears it, and
    // the import runs through an action built on chatsVm.
    if (telegramStickerImportOpen.value) {
        ChatTelegramStickerImportDialog({ telegramStickerImportOpen.value = false }, ImportTelegramStickerPackAction(chatsVm))
    }
}
