/*
 * Packages the chat room screen's stars-background content as a callable object. The constructor
 * takes every value, callback and state holder that this content reads, and the object can then be
 * passed anywhere a three-argument Function3 is expected. Plain values such as lists, flags and
 * strings are fixed when the object is built. The MutableState, MutableIntState and State fields
 * are shared holders, so reads and writes through them reach any other code holding the same
 * object. Calling the generic invoke unpacks its untyped arguments and forwards them to the typed
 * invoke that takes a BoxScope, a Composer and an Int.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

// Content lambda of the chat room screen's stars background; holds the values it captures
// from the chat room screen.
@Suppress("LongParameterList")
internal class ChatStarsBackgroundContent(
    val chatWallpaperUrl: String?,
    val chat: ChatListItemUi,
    val floatingBottomHeightState: MutableState<Dp>,
    val density: Density,
    val floatInset: Float,
    val floatingTopHeightState: MutableState<Dp>,
    val onSetSelfDestructOnce: (Int) -> Unit,
    val onSetSelfDestructMode: (Boolean, Int) -> Unit,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val showChatAppearanceEditor: Boolean,
    val chatPreferences: ChatPreferencesUi,
    val savingChatAppearance: Boolean,
    val httpClient: OkHttpClient,
    val onUploadChatWallpaper: suspend (Uri) -> String,
    val onCloseChatAppearanceEditor: () -> Unit,
    val onSaveChatAppearance: (String, String) -> Unit,
    val pendingForward: List<ChatMessageUi>,
    val forwardShowAttribution: Boolean,
    val onSetForwardShowAttribution: (Boolean) -> Unit,
    val showDeleteChatDialogState: MutableState<Boolean>,
    val onDeleteChat: () -> Unit,
    val deleteMessageTargetState: MutableState<ChatMessageUi>,
    val onDelete: (ChatMessageUi) -> Unit,
    val onDeleteForMe: (ChatMessageUi) -> Unit,
    val showForwardPreviewState: MutableState<Boolean>,
    val loading: Boolean,
    val messages: List<ChatMessageUi>,
    val listItems: List<ChatRoomListItem>,
    val groupByIndex: Array<MessageGroupPosition>,
    val compactLaneSide: Float,
    val loadingOlder: Boolean,
    val hasMoreOlder: Boolean,
    val skipAppearAnimationHashes: Set<String>,
    val uploadProgress: StateFlow<Map<String, Float>>,
    val bubbleColors: ChatBubbleColors,
    val ownDisplayName: String,
    val ownAvatarUrl: String,
    val canDeleteOthersMessages: Boolean,
    val messageSelectionActive: Boolean,
    val selectedMessageHashes: Set<String>,
    val doubleTapReactionEnabled: Boolean,
    val doubleTapReactionEmoji: String,
    val messageActions: ChatRoomMessageActions,
    val listHost: ChatRoomListHost,
    val onLoadOlder: () -> Unit,
    val trackedSizeState: MutableIntState,
    val messageEnterAnimationEnabledState: MutableState<Boolean>,
    val flashMessageHashState: MutableState<String>,
    val menuMessageState: MutableState<ChatMessageUi>,
    val downloadProgress: ChatDownloadProgress,
    val mentionSuggestions: List<ChatSearchUserUi>,
    val onApplyMentionSuggestion: (String) -> Unit,
    val botAwaitingStart: Boolean,
    val canPost: Boolean,
    val composeText: String,
    val pendingPhotoUris: List<Uri>,
    val pendingFileUris: List<Uri>,
    val editingMessage: ChatMessageUi?,
    val contactBlockedState: MutableState<Boolean>,
    val onBotStart: () -> Unit,
    val onRemovePendingPhoto: (Uri) -> Unit,
    val onRemovePendingFile: (Uri) -> Unit,
    val replyTo: ChatMessageUi?,
    val onCancelForward: () -> Unit,
    val onCancelReply: () -> Unit,
    val onCancelEdit: () -> Unit,
    val onComposeTextChange: (String) -> Unit,
    val sending: Boolean,
    val onSend: () -> Unit,
    val onSendVoice: (VoiceRecordResult) -> Unit,
    val voiceRecordingState: MutableState<Boolean>,
    val showAttachSheetState: MutableState<Boolean>,
    val selfDestructMenuOpenState: MutableState<Boolean>,
    val headerElevatedState: State<Boolean>,
    val contactLocalFirstName: String,
    val contactLocalLastName: String,
    val onRenameContact: (String, String) -> Unit,
    val e2eUi: ChatE2eUiState,
    val e2eFingerprint: String,
    val onVerifyE2eDevice: () -> Unit,
    val onClearMessageSelection: () -> Unit,
    val onBack: () -> Unit,
    val selectedCount: Int,
    val onForwardSelectedMessages: () -> Unit,
    val onDeleteSelectedMessages: () -> Unit,
    val canDeleteSelected: Boolean,
    val canModerateChat: Boolean,
    val chatInfoOpenState: MutableState<Boolean>,
    val chatHeaderPeerBio: String,
    val headerStatus: String,
    val headerStatusOnline: Boolean,
    val displayedChatName: String,
    val e2eDetailsOpenState: MutableState<Boolean>,
    val canBlockContact: Boolean,
    val canManageContact: Boolean,
    val isContact: Boolean,
    val onSetBlocked: (Boolean) -> Unit,
    val onToggleContact: () -> Unit,
    val onStartAudioCall: () -> Unit,
    val onStartVideoCall: () -> Unit,
    val headerMenuOpenState: MutableState<Boolean>,
    val showRenameContactDialogState: MutableState<Boolean>,
    val headerSelfDestructMenuOpenState: MutableState<Boolean>,
    val activePlaybackIdState: State<String>,
    val showScrollDownFabState: State<Boolean>,
    val feedRepository: FeedRepository,
    val onOpenContactProfile: (String) -> Unit,
    val onDownloadFile: (ChatMessageUi) -> Unit,
    val onOpenGroupSettings: () -> Unit,
    val onSetMuted: (Boolean) -> Unit,
    val onLeaveChat: () -> Unit,
    val onOpenChatAppearanceEditor: () -> Unit,
) : Function3<Any?, Any?, Any?, Any?> {
    // Entry point for callers that only see the erased Function3 signature with Any? parameters.
    // It does no work beyond converting its arguments, so all content work happens in the typed
    // overload it forwards to. Argument order must be kept: the box scope first, then the
    // composer, then the changed flags.
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // Each cast is checked when this line runs, so a scope that is not a BoxScope, or a
        // composer that is not a Composer, throws before the typed invoke starts. A changed value
        // that is null or not a Number also throws here. Casting through Number rather than Int
        // accepts any boxed numeric type: a boxed Int 6 stays 6, while a Long beyond Int range
        // keeps only its low 32 bits after toInt.
        invoke(scope as BoxScope, composer as Composer, (changed as Number).toInt())
        // Whatever the typed invoke returns is dropped, so callers using the generic interface
        // always receive Unit from this path.
        return Unit
    }
}
