/*
 * Draws one chat room as stacked Compose layers inside a single full-size Box. The layers are an
 * optional wallpaper, then a column with modal dialogs and the weighted message list, then a
 * bottom dock pinned above the keyboard and navigation bar, then a header pinned below the status
 * bar, then menus and full-screen overlays. Every input is a constructor value, so new data means
 * building a new instance and calling invoke again. Screen state lives in the hosting caller's
 * MutableState holders, which this code reads and flips. The dock and header measure themselves
 * and write their heights into floatingBottomHeight and floatingTopHeight, and the
 * list and scroll button read those heights back.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import okhttp3.OkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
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
import ru.bridelio.flowchat.data.replyPreviewText
import ru.bridelio.flowchat.ui.components.ChatWallpaperBackground
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily
import ru.bridelio.flowchat.ui.theme.flowChatFloatingSurface

// Content drawn over the chat background: the message list, the composer dock,
// the floating header and the overlays.
internal class ChatRoomBoxContent(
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
) {
    // The operator form lets a built instance be called like a composable function. Inside the
    // Box, later children draw over earlier ones unless zIndex says otherwise. The dock and header
    // use zIndex 2 and the chat info overlay uses 10, so those win over anything declared with the
    // default zIndex of 0.
    @Composable
    operator fun invoke(chatStarsBackground: BoxScope) {
        // Every layer below is a child of this Box, so each one can align to an edge of the full
        // screen on its own.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // A blank URL skips the wallpaper entirely, and whatever lies behind this Box shows
            // through. The chat hash goes along with the URL for each chat.
            if (chatWallpaperUrl.isNotBlank()) {
                ChatWallpaperBackground(chatWallpaperUrl, chat.chatHash, Modifier.fillMaxSize())
            }
            // AlertDialog opens in its own window and takes no room in this column. So in practice
            // the only child with height is the weighted list Box, which fills the column from top
            // to bottom underneath the floating dock and header.
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Both buttons and an outside dismiss clear the flag. Confirm clears it before
                // calling onDeleteChat, so the dialog is gone by the next recomposition whatever
                // the callback does.
                if (showDeleteChatDialog.value) {
                    AlertDialog(
                        onDismissRequest = {
                            showDeleteChatDialog.value = false
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                showDeleteChatDialog.value = false
                                onDeleteChat()
                            }) {
                                Text(stringResource(R.string.chats_delete))
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showDeleteChatDialog.value = false }) {
                                Text(stringResource(android.R.string.cancel))
                            }
                        },
                        title = { Text(stringResource(R.string.chats_delete_chat_title)) },
                        text = { Text(stringResource(R.string.chats_delete_chat_text)) }
                    )
                }
                // The MutableState value is read once into a local. A state's value cannot be
                // smart-cast to non-null, and the button lambdas must keep the exact message even
                // after they set the state back to null.
                val deleteTarget = deleteMessageTarget.value
                if (deleteTarget != null) {
                    val isGroup = chat.isGroup
                    // Outside groups the message can be removed for both sides or only locally.
                    val offerDeleteForMe = !isGroup
                    // In a private chat the confirm slot holds a vertical column of three buttons:
                    // delete for everyone, delete for me, and cancel. In a group it holds a single
                    // delete button, and cancel moves to the dismiss slot instead.
                    AlertDialog(
                        onDismissRequest = {
                            deleteMessageTarget.value = null
                        },
                        confirmButton = {
                            if (offerDeleteForMe) {
                                Column {
                                    // Each action first clears the target, which closes the
                                    // dialog, and then passes the captured message to its
                                    // callback. This one calls onDelete, the same callback the
                                    // group branch uses.
                                    TextButton(onClick = {
                                        deleteMessageTarget.value = null
                                        onDelete(deleteTarget)
                                    }) {
                                        Text(stringResource(R.string.chats_delete_for_everyone))
                                    }
                                    // Deletes only on this device through onDeleteForMe. This
                                    // option exists only in the non-group branch.
                                    TextButton(onClick = {
                                        deleteMessageTarget.value = null
                                        onDeleteForMe(deleteTarget)
                                    }) {
                                        Text(stringResource(R.string.chats_delete_for_me))
                                    }
                                    // This cancel sits inside the confirm slot because the dismiss
                                    // slot is null for private chats, so the dialog still offers a
                                    // way out.
                                    TextButton(onClick = { deleteMessageTarget.value = null }) {
                                        Text(stringResource(android.R.string.cancel))
                                    }
                                }
                            } else {
                                TextButton(onClick = {
                                    deleteMessageTarget.value = null
                                    onDelete(deleteTarget)
                                }) {
                                    Text(stringResource(R.string.chats_delete))
                                }
                            }
                        },
                        dismissButton = if (isGroup) {
                            {
                                TextButton(onClick = { deleteMessageTarget.value = null }) {
                                    Text(stringResource(android.R.string.cancel))
                                }
                            }
                        } else {
                            null
                        },
                        title = { Text(stringResource(R.string.chats_delete_message_title)) },
                        text = { Text(stringResource(R.string.chats_delete_message_text)) }
                    )
                }
                // Both conditions must hold. If pendingForward becomes empty while the flag is
                // still true, the dialog disappears, but the flag is not reset here, so it reopens
                // as soon as forwards are pending again.
                if (showForwardPreview.value && pendingForward.isNotEmpty()) {
                    // The last lambda is the dialog's close action, and it only clears the
                    // visibility flag. The attribution toggle goes straight to the caller through
                    // onSetForwardShowAttribution.
                    ChatForwardPreviewDialog(pendingForward, forwardShowAttribution, onSetForwardShowAttribution, {
                        showForwardPreview.value = false
                    })
                }
                // weight(1f) gives the list all the column height left over. Because the dock and
                // header float over this area, their measured heights go in as the last two
                // arguments.
                Box(modifier = Modifier.weight(1f)) {
                    // The state values are read right here, during composition, so a change to
                    // the tracked size, the enter-animation flag, the flashed hash, the open menu,
                    // or either floating height recomposes the list. Only the hash of the message
                    // whose menu is open is passed, and it is null when no menu is open.
                    ChatRoomMessageList(
                        loading, messages, listItems, groupByIndex, listState, compactLaneSide,
                        trackedSize.intValue, messageEnterAnimationEnabled.value,
                        loadingOlder, hasMoreOlder, skipAppearAnimationHashes, flashMessageHash.value,
                        uploadProgress, chat, bubbleColors, httpClient, ownDisplayName, ownAvatarUrl,
                        canDeleteOthersMessages, messageSelectionActive, selectedMessageHashes,
                        menuMessage.value?.messageHash, doubleTapReactionEnabled, doubleTapReactionEmoji,
                        messageActions, listHost.onOpenPhoto, listHost.onOpenMenu, listHost.onLongPress,
                        listHost.onDismissMenu, listHost.onStartSelection, listHost.onCopy, listHost.onCopyLink,
                        listHost.onDelete, listHost.onEdit, listHost.onReply, listHost.onForward,
                        listHost.onDownload, listHost.onReplyReferenceClick, onLoadOlder,
                        floatingTopHeight.value, floatingBottomHeight.value
                    )
                }
            }
            // Bottom dock. onSizeChanged comes before imePadding, navigationBarsPadding and the
            // margin, so the measured size includes all of them. Example: when a keyboard of 280
            // dp opens over a 72 dp dock with a 60 dp total of margin and navigation inset, the
            // reported height becomes 412 dp. The list and the scroll button both pick up that new
            // value.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .zIndex(2f)
                    .onSizeChanged { size ->
                        floatingBottomHeight.value = with(density) { size.height.toDp() }
                    }
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(start = floatInset, end = floatInset, bottom = FlowChatTokens.FloatingMarginV)
            ) {
                // The progress bar sits above every other dock element, with a 6 dp gap below it.
                // It shows only while a download progress value is present, including during
                // message selection.
                val progress = downloadProgress
                if (progress != null) {
                    Box(
                        modifier = Modifier.padding(bottom = 6.dp)
                    ) {
                        ChatDownloadProgressBar(progress)
                    }
                }
                // During message selection the header takes over the actions, and everything below
                // this point is left out. The dock shrinks to at most the download bar, and its
                // smaller measured height flows back to the list.
                if (!messageSelectionActive) {
                    // Mention suggestions stack above whichever dock variant follows, even the
                    // deleted-account or blocked banners.
                    if (mentionSuggestions.isNotEmpty()) {
                        ChatMentionSuggestionsRow(mentionSuggestions, onApplyMentionSuggestion)
                    }
                    // The branches are checked in this order: deleted account, then a chat that is
                    // not blocked (which gets the bot, read-only or composer variant), then the
                    // blocked banner. A null contactBlocked value counts as not blocked,
                    // because only an explicit true blocks.
                    if (chat.isDeletedAccount) {
                        // This flag is remembered only inside this branch and is separate from
                        // showDeleteChatDialog. If the chat stops being a deleted account,
                        // the flag leaves composition and starts again as false.
                        var showDeletedAccountDialog by remember { mutableStateOf(false) }
                        if (showDeletedAccountDialog) {
                            AlertDialog(
                                onDismissRequest = { showDeletedAccountDialog = false },
                                confirmButton = {
                                    TextButton(onClick = {
                                        showDeletedAccountDialog = false
                                        onDeleteChat()
                                    }) {
                                        Text(stringResource(R.string.chats_delete))
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { showDeletedAccountDialog = false }) {
                                        Text(stringResource(android.R.string.cancel))
                                    }
                                },
                                title = { Text(stringResource(R.string.chats_delete_chat_title)) },
                                text = { Text(stringResource(R.string.chats_delete_chat_text)) }
                            )
                        }
                        // The dock shows only a full-width delete button here. Tapping it opens
                        // the local confirmation rather than deleting at once, and confirming in
                        // that dialog calls the same onDeleteChat used by the header's delete
                        // dialog.
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .flowChatFloatingSurface(true)
                                // Swallows taps so they do not reach the list below.
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {}
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            // A 999 dp corner radius is far larger than the button's height, so
                            // both ends come out fully rounded.
                            Button(
                                onClick = { showDeletedAccountDialog = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(999.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = FlowChatLightColors.primary)
                            ) {
                                Text(stringResource(R.string.chats_delete_chat))
                            }
                        }
                    } else if (!chat.isBlockedAccount && contactBlocked.value != true) {
                        // While the bot waits for a start, a single start button replaces the
                        // whole composer. It sits on the same kind of surface, which also swallows
                        // taps.
                        if (botAwaitingStart) {
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .flowChatFloatingSurface(true)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = {}
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // onBotStart is passed straight through, so one tap starts the bot
                                // with no confirmation step.
                                Button(
                                    onClick = onBotStart,
                                    shape = RoundedCornerShape(999.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = FlowChatLightColors.primary)
                                ) {
                                    Text(stringResource(R.string.chats_bot_start))
                                }
                            }
                        } else if (!canPost) {
                            // Shown when posting is not allowed, for example in a read-only
                            // channel. Unlike the other dock variants, it calls
                            // flowChatFloatingSurface with its default argument instead of true.
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .flowChatFloatingSurface()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = {}
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                Icon(
                                    Icons.Outlined.Campaign,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = FlowChatLightColors.textMuted
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.channel_readonly_banner),
                                    color = FlowChatLightColors.textMuted,
                                    fontSize = 13.sp,
                                    fontFamily = interFontFamily
                                )
                            }
                        } else {
                            // True when anything could be sent or is in progress. Example: text
                            // that is only spaces plus one pending photo gives true. Editing a
                            // message whose text was cleared also gives true, because
                            // editingMessage is non-null.
                            val hasContent = composeText.isNotBlank() || pendingPhotoUris.isNotEmpty() ||
                                pendingFileUris.isNotEmpty() || editingMessage != null || pendingForward.isNotEmpty()
                            // The composer column uses the dock shape on the floating surface. It
                            // swallows taps on its padding and banners so they never reach the
                            // list underneath.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .flowChatFloatingSurface(true, FlowChatTokens.composerDockShape)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = {}
                                    )
                            ) {
                                // The attachments bar appears only when at least one photo or file
                                // is pending. Removals go back through the two callbacks and are
                                // not changed here.
                                if (pendingPhotoUris.isNotEmpty() || pendingFileUris.isNotEmpty()) {
                                    ChatPendingAttachmentsBar(
                                        pendingPhotoUris, pendingFileUris, onRemovePendingPhoto, onRemovePendingFile
                                    )
                                }
                                val reply = replyTo
                                // Example of the sender fallback: a sender name of " ? " trims to
                                // "?", which is rejected. A private chat then shows the chat name.
                                // A group, where that step is skipped, ends up with the raw
                                // untrimmed " ? ".
                                if (reply != null) {
                                    // Falls back to the chat name in private chats when the sender is unknown.
                                    val replySender = reply.senderName.trim().takeIf { it.isNotEmpty() && it != "?" }
                                        ?: chat.name.takeUnless { chat.isGroup }
                                        ?: reply.senderName
                                    // The reply banner shows the resolved sender in the title and
                                    // the preview text of the replied message. Its close action
                                    // calls onCancelReply.
                                    ChatComposerBanner(
                                        stringResource(R.string.chats_reply_to, replySender),
                                        reply.replyPreviewText(),
                                        onCancelReply
                                    )
                                }
                                // Banners for reply, editing and forwarding can appear at the same
                                // time, and they stack in that order above the input row.
                                val editing = editingMessage
                                if (editing != null) {
                                    ChatComposerBanner(stringResource(R.string.chats_editing), editing.text, onCancelEdit)
                                }
                                if (pendingForward.isNotEmpty()) {
                                    // Only the first pending message is previewed, and the title
                                    // shows the total count. The preview text uses content.text
                                    // and falls back to text when that is blank. The extra lambda
                                    // opens the forward preview dialog drawn near the top of the
                                    // column.
                                    val firstForward = pendingForward.first()
                                    val forwardPreview = firstForward.content.text.ifBlank { firstForward.text }
                                    ChatComposerBanner(
                                        stringResource(R.string.chats_forward_pending_count, pendingForward.size),
                                        forwardPreview,
                                        onCancelForward,
                                        { showForwardPreview.value = true }
                                    )
                                }
                                // The input row has an optional attach button and an input area
                                // that takes all remaining width.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 6.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
                                ) {
                                    // The attach button is hidden while a voice recording is
                                    // active. The input area reports recording changes through the
                                    // callback below, which writes voiceRecording.
                                    if (!voiceRecording.value) {
                                        IconButton(
                                            onClick = { showAttachSheet.value = true },
                                            modifier = Modifier.size(40.dp)
                                        ) {
                                            Icon(Icons.Outlined.AttachFile, contentDescription = null)
                                        }
                                    }
                                    // Arguments in order are: text and its change handler,
                                    // hasContent, the sending flag, a literal true, the send and
                                    // voice-send actions, the recording callback, and the
                                    // self-destruct opener. The opener sets
                                    // selfDestructMenuOpen, which drives the first
                                    // ChatSelfDestructMenu further down.
                                    ChatComposerInputArea(
                                        composeText,
                                        onComposeTextChange,
                                        hasContent,
                                        sending,
                                        true,
                                        onSend,
                                        onSendVoice,
                                        { recording -> voiceRecording.value = recording },
                                        { selfDestructMenuOpen.value = true },
                                        Modifier.weight(1f).fillMaxWidth()
                                    )
                                }
                            }
                        }
                    } else {
                        // Reached when the account itself is blocked or the contact is explicitly
                        // blocked. No input is offered, and the surface swallows taps.
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .flowChatFloatingSurface(true)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {}
                                )
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                        ) {
                            // When both apply, the account-blocked message wins over the
                            // contact-blocked one.
                            val blockedText = if (chat.isBlockedAccount) {
                                stringResource(R.string.chats_blocked_account)
                            } else {
                                stringResource(R.string.chats_user_blocked)
                            }
                            Text(
                                text = blockedText,
                                color = FlowChatLightColors.textMuted,
                                fontSize = 14.sp,
                                fontFamily = interFontFamily
                            )
                        }
                    }
                }
            }
            // Top header. onSizeChanged runs before the status bar inset and the top margin, so
            // the stored height includes both. The floating surface is applied last, so it wraps
            // only the header content and not the inset.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .zIndex(2f)
                    .onSizeChanged { size ->
                        floatingTopHeight.value = with(density) { size.height.toDp() }
                    }
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(start = floatInset, top = FlowChatTokens.FloatingMarginV, end = floatInset)
                    .flowChatFloatingSurface(headerElevated.value, FlowChatTokens.floatingShape)
            ) {
                // The row holds the back or close button, then either the selection actions or the
                // chat identity, then the optional menu button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 2.dp)
                ) {
                    // One button serves two roles. In selection mode it clears the selection and
                    // shows a close icon. Otherwise it navigates back and shows an arrow.
                    IconButton(onClick = {
                        if (messageSelectionActive) {
                            onClearMessageSelection()
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(
                            if (messageSelectionActive) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = null
                        )
                    }
                    // Selection mode replaces the chat identity with a count, and with forward and
                    // delete buttons. Forward is enabled only when the count is positive. Delete
                    // is enabled by canDeleteSelected, which the caller provides.
                    if (messageSelectionActive) {
                        Text(
                            text = stringResource(R.string.chats_selection_count, selectedCount),
                            modifier = Modifier.weight(1f),
                            color = FlowChatLightColors.textDark,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = interFontFamily
                        )
                        IconButton(onClick = onForwardSelectedMessages, enabled = selectedCount > 0) {
                            Icon(Icons.AutoMirrored.Outlined.Forward, contentDescription = null)
                        }
                        IconButton(onClick = onDeleteSelectedMessages, enabled = canDeleteSelected) {
                            Icon(Icons.Outlined.Delete, contentDescription = null)
                        }
                    } else {
                        // Private bot chats have no info screen to open.
                        val titleClick = if (chat.isBot && !chat.isGroup) {
                            // An empty Modifier leaves the title area with no click handling.
                            Modifier
                        } else {
                            // The title is clickable with no ripple. A tap opens the info overlay
                            // only when the account is neither deleted nor blocked, so for those
                            // chats the tap is accepted and does nothing.
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                if (!chat.isDeletedAccount && !chat.isBlockedAccount) {
                                    chatInfoOpen.value = true
                                }
                            }
                        }
                        // titleClick is chained after the weight, so the tap target covers the
                        // avatar, the title, the bio and the status together.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.weight(1f).then(titleClick)
                        ) {
                            ChatAvatar(chat, FlowChatTokens.AvatarHeader)
                            Column(
                                modifier = Modifier.padding(start = 10.dp).weight(1f)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // The title is chosen in this order: deleted, then blocked,
                                    // then the self chat shown as favorites, then
                                    // displayedChatName. For example, a deleted self chat shows
                                    // the deleted-account text.
                                    val title = if (chat.isDeletedAccount) {
                                        stringResource(R.string.chats_deleted_account)
                                    } else if (chat.isBlockedAccount) {
                                        stringResource(R.string.chats_blocked_account)
                                    } else if (chat.isSelfChat) {
                                        stringResource(R.string.chats_favorites)
                                    } else {
                                        displayedChatName
                                    }
                                    Text(
                                        text = title,
                                        modifier = Modifier.weight(1f),
                                        color = FlowChatLightColors.textDark,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = interFontFamily,
                                        letterSpacing = (-0.2).sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                    // The lock shows only for a live one-to-one chat with someone
                                    // else, and only when the encryption state is not LEGACY.
                                    // ALERT and READY each get a fixed tint, and any other state
                                    // uses the muted text color. Tapping the lock sets
                                    // e2eDetailsOpen, which the details host below reads.
                                    if (e2eUi != ChatE2eUiState.LEGACY && !chat.isGroup && !chat.isSelfChat &&
                                        !chat.isDeletedAccount && !chat.isBlockedAccount
                                    ) {
                                        val lockTint = if (e2eUi == ChatE2eUiState.ALERT) {
                                            Color(0xFFDC2626)
                                        } else if (e2eUi == ChatE2eUiState.READY) {
                                            Color(0xFF059669)
                                        } else {
                                            FlowChatLightColors.textMuted
                                        }
                                        Icon(
                                            Icons.Outlined.Lock,
                                            contentDescription = stringResource(R.string.e2e_banner_ready),
                                            modifier = Modifier
                                                .padding(start = 6.dp)
                                                .size(16.dp)
                                                .clickable { e2eDetailsOpen.value = true },
                                            tint = lockTint
                                        )
                                    }
                                }
                                // The peer bio line needs a live one-to-one chat that is not a
                                // channel, and a bio that is not blank. It is cut to one line with
                                // an ellipsis.
                                if (!chat.isSelfChat && !chat.isDeletedAccount && !chat.isBlockedAccount &&
                                    !chat.isGroup && !chat.isChannel && chatHeaderPeerBio.isNotBlank()
                                ) {
                                    Text(
                                        text = chatHeaderPeerBio,
                                        color = FlowChatLightColors.textMuted,
                                        fontSize = 12.sp,
                                        fontFamily = interFontFamily,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                                // The status line is omitted when the status is null. When online,
                                // it gets a fixed accent color and medium weight.
                                val status = headerStatus
                                if (status != null) {
                                    Text(
                                        text = status,
                                        color = if (headerStatusOnline) Color(0xFF22C55E) else FlowChatLightColors.textMuted,
                                        fontSize = 12.sp,
                                        fontWeight = if (headerStatusOnline) FontWeight.Medium else FontWeight.Normal,
                                        fontFamily = interFontFamily
                                    )
                                }
                            }
                        }
                        // The menu button appears when the user can moderate the chat, or when the
                        // chat is a plain one-to-one chat that is not a group, self chat or bot.
                        // Example: in a group the user cannot moderate, there is no menu at all.
                        if (canModerateChat || !(chat.isGroup || chat.isSelfChat || chat.isBot)) {
                            Box {
                                IconButton(
                                    onClick = { headerMenuOpen.value = true },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Icon(Icons.Outlined.MoreVert, contentDescription = null)
                                }
                                ChatRoomHeaderMenu(
                                    headerMenuOpen.value,
                                    canBlockContact,
                                    contactBlocked.value == true,
                                    canManageContact,
                                    isContact,
                                    !chat.isGroup && !chat.isSelfChat && !chat.isBot,
                                    { headerMenuOpen.value = false },
                                    {
                                        headerMenuOpen.value = false
                                        showDeleteChatDialog.value = true
                                    },
                                    { blocked ->
                                        onSetBlocked(blocked)
                                        // The new block state is mirrored into the shared state
                                        // right after the callback. The dock then switches between
                                        // the composer and the blocked banner on the next
                                        // recomposition, and the menu's blocked argument changes
                                        // with it.
                                        contactBlocked.value = blocked
                                        headerMenuOpen.value = false
                                    },
                                    {
                                        onToggleContact()
                                        headerMenuOpen.value = false
                                    },
                                    {
                                        headerMenuOpen.value = false
                                        showRenameContactDialog.value = true
                                    },
                                    {
                                        headerMenuOpen.value = false
                                        headerSelfDestructMenuOpen.value = true
                                    },
                                    {
                                        headerMenuOpen.value = false
                                        onStartAudioCall()
                                    },
                                    {
                                        headerMenuOpen.value = false
                                        onStartVideoCall()
                                    }
                                )
                            }
                        }
                    }
                }
                if (showRenameContactDialog.value) {
                    ContactRenameDialog(
                        contactLocalFirstName,
                        contactLocalLastName,
                        { showRenameContactDialog.value = false },
                        { firstName: String, lastName: String ->
                            onRenameContact(firstName, lastName)
                            showRenameContactDialog.value = false
                        }
                    )
                }
                if (activePlaybackId.value.isNotEmpty()) {
                    GlobalMediaPlayerBar()
                }
                // The status bar is composed every time. It receives the state, the fingerprint
                // and the verify action, and it decides itself what to draw.
                ChatE2eStatusBar(e2eUi, e2eFingerprint.orEmpty(), onVerifyE2eDevice)
                // The details host opens from the lock icon's flag. Verifying calls
                // onVerifyE2eDevice and then closes the host. Dismissing only clears the flag.
                ChatE2eDetailsHost(
                    e2eDetailsOpen.value,
                    e2eUi,
                    e2eFingerprint.orEmpty(),
                    {
                        onVerifyE2eDevice()
                        e2eDetailsOpen.value = false
                    },
                    { e2eDetailsOpen.value = false }
                )
            }
            // The composer's self-destruct menu opens from the input area's callback (a long press
            // on send). A choice sets view-once through onSetSelfDestructMode and the seconds
            // through onSetSelfDestructOnce; the menu also opens the scheduled-send picker.
            var showSchedulePicker by remember { mutableStateOf(false) }
            ChatSelfDestructMenu(
                selfDestructMenuOpen.value,
                { selfDestructMenuOpen.value = false },
                { viewOnce: Boolean, seconds: Int? ->
                    onSetSelfDestructMode(viewOnce, null)
                    onSetSelfDestructOnce(seconds)
                },
                { showSchedulePicker = true }
            )
            if (showSchedulePicker) {
                ChatScheduleSendPicker({ showSchedulePicker = false }) { scheduleSec ->
                    showSchedulePicker = false
                    onScheduleMessage(scheduleSec * 1000L)
                }
            }
            // The header menu has its own instance, which sets the chat's mode.
            ChatSelfDestructMenu(
                headerSelfDestructMenuOpen.value,
                { headerSelfDestructMenuOpen.value = false },
                onSetSelfDestructMode
            )
            if (showScrollDownFab.value) {
                // The scroll to the latest row is a suspend function, so it runs in the supplied scope. The
                // bottom padding follows the dock's measured height plus 8 dp, so with a 120 dp
                // dock the button rests 128 dp above the bottom edge.
                SmallFloatingActionButton(
                    onClick = { scope.launch(block = ScrollToLatestAction(listState)) },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = floatInset + 4.dp, bottom = floatingBottomHeight.value + 8.dp),
                    containerColor = FlowChatLightColors.surface,
                    contentColor = FlowChatLightColors.primary
                ) {
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
                }
            }
            // The info overlay fills the screen at zIndex 10, above the dock and header at 2. It
            // opens from the title tap, and its close lambda clears the same flag.
            if (chatInfoOpen.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(10f)
                ) {
                    ChatInfoOverlay(
                        chat, messages, hasMoreOlder, loadingOlder, feedRepository, httpClient,
                        { chatInfoOpen.value = false },
                        onOpenContactProfile, onLoadOlder, onDownloadFile, onOpenGroupSettings, onSetMuted,
                        onLeaveChat, onOpenChatAppearanceEditor
                    )
                }
            }
            // When chat preferences are null, the editor gets empty strings for both the theme
            // preset and the wallpaper URL. Saving and closing go back to the caller through the
            // two callbacks.
            if (showChatAppearanceEditor) {
                ChatAppearanceEditor(
                    chat.chatHash,
                    chatPreferences?.themePreset ?: "",
                    chatPreferences?.wallpaperUrl ?: "",
                    savingChatAppearance,
                    httpClient,
                    onUploadChatWallpaper,
                    onCloseChatAppearanceEditor,
                    onSaveChatAppearance
                )
            }
        }
    }
}
