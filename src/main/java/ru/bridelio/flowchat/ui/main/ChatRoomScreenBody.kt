/*
 * Bundles every input of the chat room screen into one object that can itself be used as a
 * composable lambda. The constructor captures plain values, callbacks and shared Compose state
 * holders. When invoked, the object draws ChatStarsBackground and hands every captured value
 * except the theme flag and modifier on to ChatRoomContent. Control flows one way: the caller
 * builds the object, composition calls invoke, and ChatRoomContent gets the very same callback and
 * state objects. A write made through one of those MutableState holders therefore lands in the
 * holder the caller also reads, while this class only routes data and transforms none of it.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatPreferencesUi
import ru.bridelio.flowchat.data.ChatRoomListItem
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.VoiceRecordResult
import ru.bridelio.flowchat.ui.components.ChatStarsBackground
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

internal class ChatRoomScreenBody(
    private val dark: Boolean,
    private val modifier: Modifier,
    private val chatWallpaperUrl: String,
    private val chat: ChatListItemUi,
    private val floatingBottomHeight: MutableState<Dp>,
    private val density: Density,
    private val floatInset: Dp,
    private val floatingTopHeight: MutableState<Dp>,
    private val onSetSelfDestructOnce: (Int?) -> Unit,
    private val onSetSelfDestructMode: (Boolean, Int?) -> Unit,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val showChatAppearanceEditor: Boolean,
    private val chatPreferences: ChatPreferencesUi?,
    private val savingChatAppearance: Boolean,
    private val httpClient: OkHttpClient,
    private val onUploadChatWallpaper: suspend (Uri) -> String,
    private val onCloseChatAppearanceEditor: () -> Unit,
    private val onSaveChatAppearance: (String?, String?) -> Unit,
    private val pendingForward: List<ChatMessageUi>,
    private val forwardShowAttribution: Boolean,
    private val onSetForwardShowAttribution: (Boolean) -> Unit,
    private val showDeleteChatDialog: MutableState<Boolean>,
    private val onDeleteChat: () -> Unit,
    private val deleteMessageTarget: MutableState<ChatMessageUi?>,
    private val onDelete: (ChatMessageUi) -> Unit,
    private val onDeleteForMe: (ChatMessageUi) -> Unit,
    private val showForwardPreview: MutableState<Boolean>,
    private val loading: Boolean,
    private val messages: List<ChatMessageUi>,
    private val listItems: List<ChatRoomListItem>,
    private val groupByIndex: Array<MessageGroupPosition>,
    private val compactLaneSide: Dp,
    private val loadingOlder: Boolean,
    private val hasMoreOlder: Boolean,
    private val skipAppearAnimationHashes: Set<String>,
    private val uploadProgress: StateFlow<Map<String, Float>>,
    private val bubbleColors: ChatBubbleColors,
    private val ownDisplayName: String,
    private val ownAvatarUrl: String,
    private val canDeleteOthersMessages: Boolean,
    private val messageSelectionActive: Boolean,
    private val selectedMessageHashes: Set<String>,
    private val doubleTapReactionEnabled: Boolean,
    private val doubleTapReactionEmoji: String,
    private val messageActions: ChatRoomMessageActions,
    private val listHost: ChatRoomListHost,
    private val onLoadOlder: () -> Unit,
    private val trackedSize: MutableIntState,
    private val messageEnterAnimationEnabled: MutableState<Boolean>,
    private val flashMessageHash: MutableState<String?>,
    private val menuMessage: MutableState<ChatMessageUi?>,
    private val downloadProgress: ChatDownloadProgress?,
    private val mentionSuggestions: List<ChatSearchUserUi>,
    private val onApplyMentionSuggestion: (String) -> Unit,
    private val botAwaitingStart: Boolean,
    private val canPost: Boolean,
    private val composeText: String,
    private val pendingPhotoUris: List<Uri>,
    private val pendingFileUris: List<Uri>,
    private val editingMessage: ChatMessageUi?,
    private val contactBlocked: MutableState<Boolean?>,
    private val onBotStart: () -> Unit,
    private val onRemovePendingPhoto: (Uri) -> Unit,
    private val onRemovePendingFile: (Uri) -> Unit,
    private val replyTo: ChatMessageUi?,
    private val onCancelForward: () -> Unit,
    private val onCancelReply: () -> Unit,
    private val onCancelEdit: () -> Unit,
    private val onComposeTextChange: (String) -> Unit,
    private val sending: Boolean,
    private val onSend: () -> Unit,
    private val onSendVoice: (VoiceRecordResult) -> Unit,
    private val voiceRecording: MutableState<Boolean>,
    private val showAttachSheet: MutableState<Boolean>,
    private val selfDestructMenuOpen: MutableState<Boolean>,
    private val headerElevated: State<Boolean>,
    private val contactLocalFirstName: String,
    private val contactLocalLastName: String,
    private val onRenameContact: (String, String?) -> Unit,
    private val e2eUi: ChatE2eUiState,
    private val e2eFingerprint: String?,
    private val onVerifyE2eDevice: () -> Unit,
    private val onClearMessageSelection: () -> Unit,
    private val onBack: () -> Unit,
    private val selectedCount: Int,
    private val onForwardSelectedMessages: () -> Unit,
    private val onDeleteSelectedMessages: () -> Unit,
    private val canDeleteSelected: Boolean,
    private val canModerateChat: Boolean,
    private val chatInfoOpen: MutableState<Boolean>,
    private val chatHeaderPeerBio: String,
    private val headerStatus: String?,
    private val headerStatusOnline: Boolean,
    private val displayedChatName: String,
    private val e2eDetailsOpen: MutableState<Boolean>,
    private val canBlockContact: Boolean,
    private val canManageContact: Boolean,
    private val isContact: Boolean,
    private val onSetBlocked: (Boolean) -> Unit,
    private val onToggleContact: () -> Unit,
    private val onStartAudioCall: () -> Unit,
    private val onStartVideoCall: () -> Unit,
    private val headerMenuOpen: MutableState<Boolean>,
    private val showRenameContactDialog: MutableState<Boolean>,
    private val headerSelfDestructMenuOpen: MutableState<Boolean>,
    private val activePlaybackId: State<String>,
    private val showScrollDownFab: State<Boolean>,
    private val feedRepository: FeedRepository,
    private val onOpenContactProfile: (String) -> Unit,
    private val onDownloadFile: (ChatMessageUi) -> Unit,
    private val onOpenGroupSettings: () -> Unit,
    private val onSetMuted: (Boolean) -> Unit,
    private val onLeaveChat: () -> Unit,
    private val onOpenChatAppearanceEditor: () -> Unit,
    private val onScheduleMessage: (Long) -> Unit,
) : @Composable () -> Unit {
    // The override must carry @Composable to match the composable function type it implements and
    // to be allowed to call ChatStarsBackground and ChatRoomContent. Compose may run invoke again
    // whenever a state it read changes. Because invoke keeps no state of its own, each run simply
    // emits the tree again for whatever the fields and holders contain at that moment.
    @Composable
    override fun invoke() {
// dark and modifier are used only here and are not forwarded. The theme flag and any size, padding
// or other modifier the caller set therefore apply to this outer background, not to
// ChatRoomContent directly. The first argument is always the literal false, so no caller of this
// class can change it. ChatRoomContent is passed as the background's trailing content lambda
// rather than being emitted beside it.
ChatStarsBackground(false, dark, modifier) {
    // Every remaining field is passed one to one to the ChatRoomContent parameter of the same
    // name. Adding, removing or renaming a constructor parameter therefore means changing this
    // call as well. Named arguments matter here because many callbacks share a type. For example,
    // onBack, onBotStart and onDeleteChat are all () -> Unit, and onSetMuted and onSetBlocked are
    // both (Boolean) -> Unit, so passing them by position would still compile if two were swapped.
    // State objects such as showDeleteChatDialog, menuMessage or trackedSize are passed as holders
    // rather than as their current values, so reads and writes on them stay shared with the owner.
    ChatRoomContent(
        chatWallpaperUrl = chatWallpaperUrl,
        chat = chat,
        floatingBottomHeight = floatingBottomHeight,
        density = density,
        floatInset = floatInset,
        floatingTopHeight = floatingTopHeight,
        onSetSelfDestructOnce = onSetSelfDestructOnce,
        onSetSelfDestructMode = onSetSelfDestructMode,
        scope = scope,
        listState = listState,
        showChatAppearanceEditor = showChatAppearanceEditor,
        chatPreferences = chatPreferences,
        savingChatAppearance = savingChatAppearance,
        httpClient = httpClient,
        onUploadChatWallpaper = onUploadChatWallpaper,
        onCloseChatAppearanceEditor = onCloseChatAppearanceEditor,
        onSaveChatAppearance = onSaveChatAppearance,
        pendingForward = pendingForward,
        forwardShowAttribution = forwardShowAttribution,
        onSetForwardShowAttribution = onSetForwardShowAttribution,
        showDeleteChatDialog = showDeleteChatDialog,
        onDeleteChat = onDeleteChat,
        deleteMessageTarget = deleteMessageTarget,
        onDelete = onDelete,
        onDeleteForMe = onDeleteForMe,
        showForwardPreview = showForwardPreview,
        loading = loading,
        messages = messages,
        listItems = listItems,
        groupByIndex = groupByIndex,
        compactLaneSide = compactLaneSide,
        loadingOlder = loadingOlder,
        hasMoreOlder = hasMoreOlder,
        skipAppearAnimationHashes = skipAppearAnimationHashes,
        uploadProgress = uploadProgress,
        bubbleColors = bubbleColors,
        ownDisplayName = ownDisplayName,
        ownAvatarUrl = ownAvatarUrl,
        canDeleteOthersMessages = canDeleteOthersMessages,
        messageSelectionActive = messageSelectionActive,
        selectedMessageHashes = selectedMessageHashes,
        doubleTapReactionEnabled = doubleTapReactionEnabled,
        doubleTapReactionEmoji = doubleTapReactionEmoji,
        messageActions = messageActions,
        listHost = listHost,
        onLoadOlder = onLoadOlder,
        trackedSize = trackedSize,
        messageEnterAnimationEnabled = messageEnterAnimationEnabled,
        flashMessageHash = flashMessageHash,
        menuMessage = menuMessage,
        downloadProgress = downloadProgress,
        mentionSuggestions = mentionSuggestions,
        onApplyMentionSuggestion = onApplyMentionSuggestion,
        botAwaitingStart = botAwaitingStart,
        canPost = canPost,
        composeText = composeText,
        pendingPhotoUris = pendingPhotoUris,
        pendingFileUris = pendingFileUris,
        editingMessage = editingMessage,
        contactBlocked = contactBlocked,
        onBotStart = onBotStart,
        onRemovePendingPhoto = onRemovePendingPhoto,
        onRemovePendingFile = onRemovePendingFile,
        replyTo = replyTo,
        onCancelForward = onCancelForward,
        onCancelReply = onCancelReply,
        onCancelEdit = onCancelEdit,
        onComposeTextChange = onComposeTextChange,
        sending = sending,
        onSend = onSend,
        onSendVoice = onSendVoice,
        voiceRecording = voiceRecording,
        showAttachSheet = showAttachSheet,
        selfDestructMenuOpen = selfDestructMenuOpen,
        headerElevated = headerElevated,
        contactLocalFirstName = contactLocalFirstName,
        contactLocalLastName = contactLocalLastName,
        onRenameContact = onRenameContact,
        e2eUi = e2eUi,
        e2eFingerprint = e2eFingerprint,
        onVerifyE2eDevice = onVerifyE2eDevice,
        onClearMessageSelection = onClearMessageSelection,
        onBack = onBack,
        selectedCount = selectedCount,
        onForwardSelectedMessages = onForwardSelectedMessages,
        onDeleteSelectedMessages = onDeleteSelectedMessages,
        canDeleteSelected = canDeleteSelected,
        canModerateChat = canModerateChat,
        chatInfoOpen = chatInfoOpen,
        chatHeaderPeerBio = chatHeaderPeerBio,
        headerStatus = headerStatus,
        headerStatusOnline = headerStatusOnline,
        displayedChatName = displayedChatName,
        e2eDetailsOpen = e2eDetailsOpen,
        canBlockContact = canBlockContact,
        canManageContact = canManageContact,
        isContact = isContact,
        onSetBlocked = onSetBlocked,
        onToggleContact = onToggleContact,
        onStartAudioCall = onStartAudioCall,
        onStartVideoCall = onStartVideoCall,
        headerMenuOpen = headerMenuOpen,
        showRenameContactDialog = showRenameContactDialog,
        headerSelfDestructMenuOpen = headerSelfDestructMenuOpen,
        activePlaybackId = activePlaybackId,
        showScrollDownFab = showScrollDownFab,
        feedRepository = feedRepository,
        onOpenContactProfile = onOpenContactProfile,
        onDownloadFile = onDownloadFile,
        onOpenGroupSettings = onOpenGroupSettings,
        onSetMuted = onSetMuted,
        onLeaveChat = onLeaveChat,
        onOpenChatAppearanceEditor = onOpenChatAppearanceEditor,
        onScheduleMessage = onScheduleMessage,
    )
}
    }
}
