/*
 * Draws one message row of a chat room by binding the row's state and callbacks into
 * ChatMessageBubble. ChatRoomMessageBubble packs its arguments into a new ChatMessageBubbleSlot
 * and invokes it at once, so the slot lasts for one composition pass. Inside, four callbacks are
 * built with remember, keyed on the values they capture, so each lambda keeps its identity across
 * recompositions until a key changes. Selection and open-menu checks use msg's hash, while
 * displayMsg is what gets drawn and what those callbacks pass on.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/**
 * It holds no state of its own, and every field is read on each invoke. It must be invoked inside
 * a composition, because invoke calls remember.
 */
private class ChatMessageBubbleSlot(
    private val chat: ChatListItemUi,
    private val selectedMessageHashes: Set<String>,
    private val msg: ChatMessageUi,
    private val menuMessageHash: String?,
    private val doubleTapReactionEnabled: Boolean,
    private val messageSelectionActive: Boolean,
    private val messageActions: ChatRoomMessageActions,
    private val displayMsg: ChatMessageUi,
    private val groupPos: MessageGroupPosition,
    private val bubbleColors: ChatBubbleColors,
    private val httpClient: OkHttpClient,
    private val canDeleteOthersMessages: Boolean,
    private val doubleTapReactionEmoji: String,
    private val onOpenPhoto: (List<String>, Int, ChatMessageUi) -> Unit,
    private val onOpenMenu: (ChatMessageUi) -> Unit,
    private val onLongPress: (ChatMessageUi) -> Unit,
    private val onDismissMenu: () -> Unit,
    private val onStartSelection: (ChatMessageUi) -> Unit,
    private val onCopy: (ChatMessageUi) -> Unit,
    private val onCopyLink: (ChatMessageUi) -> Unit,
    private val onDelete: (ChatMessageUi) -> Unit,
    private val onEdit: (ChatMessageUi) -> Unit,
    private val onReply: (ChatMessageUi) -> Unit,
    private val onForward: (ChatMessageUi) -> Unit,
    private val onDownload: (ChatMessageUi) -> Unit,
    private val onReplyReferenceClick: (String) -> Unit,
    private val ownDisplayName: String,
    private val ownAvatarUrl: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // All three captured values are keys, so changing the emoji setting builds a new lambda
        // rather than toggling the old emoji.
        val onDoubleTapReaction =
            androidx.compose.runtime.remember(messageActions, displayMsg, doubleTapReactionEmoji) {
                {
                    // Always toggles the configured double-tap emoji on displayMsg.
                    messageActions.onToggleReaction(
                        displayMsg,
                        doubleTapReactionEmoji,
                    )
                }
            }
        // Adapts the bubble's two-argument photo click to onOpenPhoto: urls and index are passed
        // through unchanged, and displayMsg is added as the third argument.
        val onPhotoClick =
            androidx.compose.runtime.remember(onOpenPhoto, displayMsg) {
                { urls: List<String>, index: Int -> onOpenPhoto(urls, index, displayMsg) }
            }
        // messageSelectionActive is a key, so the lambda is rebuilt when the mode flips. Without
        // it, the lambda would keep acting on the stale flag.
        val onBubbleClick =
            androidx.compose.runtime.remember(messageSelectionActive, messageActions, msg) {
                {
                    if (messageSelectionActive) {
                        // Toggles by msg's hash, the same value isSelected reads below, so the
                        // toggle and the check stay matched even though displayMsg is what is
                        // drawn.
                        messageActions.onToggleSelection(msg.messageHash)
                    }
                }
            }
        // Passed as onBubbleLongPress, so a long press on the bubble opens the menu for
        // displayMsg. onLongPress goes to onMenuLongPress instead.
        val onOpenMessageMenu =
            androidx.compose.runtime.remember(onOpenMenu, displayMsg) {
                { onOpenMenu(displayMsg) }
            }
        // isSelected and isContextMenuOpen compare msg.messageHash; a null menuMessageHash matches
        // no row. Double-tap reacting is forced off during selection, e.g. setting enabled with
        // selection active gives false. Callbacks taken straight from messageActions receive
        // whatever arguments ChatMessageBubble gives them.
        ChatMessageBubble(
            msg = displayMsg,
            chatHash = chat.chatHash,
            groupPos = groupPos,
            bubble = bubbleColors,
            httpClient = httpClient,
            isGroupChat = chat.isGroup,
            isChannel = chat.isChannel,
            canDeleteOthersMessages = canDeleteOthersMessages,
            isSenderBot = chat.isBot,
            isSelectionMode = messageSelectionActive,
            isSelected = selectedMessageHashes.contains(msg.messageHash),
            isContextMenuOpen = menuMessageHash == msg.messageHash,
            doubleTapReactEnabled = doubleTapReactionEnabled && !messageSelectionActive,
            doubleTapReactionEmoji = doubleTapReactionEmoji,
            onDoubleTapReaction = onDoubleTapReaction,
            onReactionToggle = messageActions.onToggleReaction,
            onPhotoClick = onPhotoClick,
            onBubbleClick = onBubbleClick,
            onBubbleLongPress = onOpenMessageMenu,
            onMenuLongPress = onLongPress,
            onMenuDismiss = onDismissMenu,
            onMenuStartSelection = onStartSelection,
            onMenuCopy = onCopy,
            onMenuCopyLink = onCopyLink,
            onMenuDelete = onDelete,
            onMenuEdit = onEdit,
            onMenuReply = onReply,
            onMenuForward = onForward,
            onMenuDownload = onDownload,
            onScrollToMessageHash = onReplyReferenceClick,
            onOpenExternalUrl = messageActions.onRequestOpenUrl,
            onOpenFeedPost = messageActions.onOpenFeedPost,
            onBotCallback = messageActions.onBotCallback,
            onMentionClick = messageActions.onMentionClick,
            onHashtagClick = messageActions.onHashtagClick,
            onRevealSelfDestruct = messageActions.onRevealSelfDestruct,
            onRetryFailed = messageActions.onRetryFailed,
            ownDisplayName = ownDisplayName,
            ownAvatarUrl = ownAvatarUrl,
            // Peer avatar is only shown for one-to-one chats.
            peerAvatarUrl = if (chat.isGroup || chat.isChannel) "" else chat.avatarUrl,
            peerAvatarColor = if (chat.isGroup || chat.isChannel) "" else chat.avatarColor,
            peerAvatarLetters = if (chat.isGroup || chat.isChannel) "" else chat.avatarLetters,
        )
    }
}

/**
 * A message row of the room list: [msg] keys selection and the open menu, [msgForUi] (the same
 * message with its upload progress) is drawn.
 */
@Composable
internal fun ChatRoomMessageBubble(
    chat: ChatListItemUi,
    selectedMessageHashes: Set<String>,
    msg: ChatMessageUi,
    menuMessageHash: String?,
    doubleTapReactionEnabled: Boolean,
    messageSelectionActive: Boolean,
    messageActions: ChatRoomMessageActions,
    msgForUi: ChatMessageUi,
    groupPos: MessageGroupPosition,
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
) {
    // The arguments are positional, so their order must match the slot's constructor; msgForUi
    // lands in displayMsg. A fresh slot is built on every recomposition.
    ChatMessageBubbleSlot(
        chat, selectedMessageHashes, msg, menuMessageHash, doubleTapReactionEnabled, messageSelectionActive,
        messageActions, msgForUi, groupPos, bubbleColors, httpClient, canDeleteOthersMessages,
        doubleTapReactionEmoji, onOpenPhoto, onOpenMenu, onLongPress, onDismissMenu, onStartSelection, onCopy,
        onCopyLink, onDelete, onEdit, onReply, onForward, onDownload, onReplyReferenceClick, ownDisplayName,
        ownAvatarUrl,
    ).invoke()
}
