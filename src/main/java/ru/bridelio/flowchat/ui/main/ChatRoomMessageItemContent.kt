/*
 * Renders one row of the chat room's lazy list, choosing a day separator, an unread separator, a
 * system-message bubble or a full message bubble by the kind of item at the given index. For an
 * ordinary message it works out the gap above it from its group position, whether it plays the
 * enter animation, a version of the message that includes upload progress, and a flash highlight.
 * It then wraps the bubble in the enter animation and passes every setting and callback through to
 * the bubble unchanged.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatRoomListItem
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
internal fun LazyItemScope.ChatRoomMessageItemContent(
    items: List<ChatRoomListItem>,
    index: Int,
    groupByIndex: Array<MessageGroupPosition>,
    messages: List<ChatMessageUi>,
    trackedSize: Int,
    messageEnterAnimationEnabled: Boolean,
    loadingOlder: Boolean,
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
) {
    // The index must lie within items; an out-of-range index throws instead of rendering nothing.
    when (val it = items[index]) {
        is ChatRoomListItem.DaySeparator -> {
            ChatDaySeparator(
                text = it.label,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            )
        }

        is ChatRoomListItem.UnreadSeparator -> {
            ChatUnreadSeparator(
                modifier =
                    Modifier.padding(horizontal = 0.dp, vertical = 10.dp),
            )
        }

        is ChatRoomListItem.Message -> {
            // This is the message's position in messages, not in items, since separators also take
            // item slots; grouping and the append-tail check both rely on it.
            val messageIndex = it.index
            val msg = it.msg
            when {
                // System messages skip grouping, animation, upload progress and flash, and show
                // only their text.
                msg.isSystem -> {
                    ChatSystemMessageBubble(
                        text = msg.text,
                        modifier =
                            Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
                    )
                }

                else -> {
                    // If groupByIndex is shorter than messages, for example when it has not yet
                    // been recomputed after a new message, the row falls back to Single and gets
                    // the wider gap.
                    val groupPos =
                        groupByIndex.getOrElse(messageIndex) { MessageGroupPosition.Single }
                    // Middle and Last continue a group and sit 2dp under the previous bubble; any
                    // other position, including Single, starts a new block with 12dp.
                    val gapTop =
                        if (groupPos == MessageGroupPosition.Middle || groupPos ==
                            MessageGroupPosition.Last
                        ) {
                            2.dp
                        } else {
                            12.dp
                        }
                    // Only messages appended after the tracked size play the enter animation.
                    val appendTail = (messages.size - trackedSize).coerceAtLeast(0)
                    // Example: with 12 messages and trackedSize 10, appendTail is 2, so only
                    // message indexes 10 and 11 animate. When trackedSize is at least the list
                    // size, appendTail is 0 and nothing animates. Animation is also suppressed
                    // while older pages load and for hashes in the skip set.
                    val animateEnter =
                        messageEnterAnimationEnabled &&
                                !loadingOlder &&
                                msg.messageHash !in skipAppearAnimationHashes &&
                                appendTail > 0 &&
                                messageIndex >= messages.size - appendTail
                    // Upload progress is read through this helper from the shared flow; the raw
                    // msg is still passed to the bubble alongside it.
                    val msgForUi =
                        rememberMessageWithUpload(
                            msg = msg,
                            uploadProgress = uploadProgress,
                        )
                    // Only a message whose hash equals flashMessageHash gets the tint; every other
                    // row gets a transparent background.
                    val bubbleFlash =
                        msg.messageHash == flashMessageHash
                    // Padding comes before background, so the top gap stays outside the tinted
                    // rounded area instead of being coloured.
                    val bubbleWrapModifier =
                        Modifier.padding(top = gapTop)
                            .background(
                                if (bubbleFlash) {
                                    FlowChatLightColors.primary.copy(alpha = 0.14f)
                                } else {
                                    Color.Transparent
                                },
                                RoundedCornerShape(14.dp)
                            )
                    // The spacing and flash modifier goes on the animation wrapper, so the gap and
                    // tint move and fade together with the bubble.
                    ChatMessageEnterAnimation(
                        animateEnter = animateEnter,
                        modifier = bubbleWrapModifier,
                    ) {
                        ChatRoomMessageBubble(
                            chat = chat,
                            selectedMessageHashes = selectedMessageHashes,
                            msg = msg,
                            menuMessageHash = menuMessageHash,
                            doubleTapReactionEnabled = doubleTapReactionEnabled,
                            messageSelectionActive = messageSelectionActive,
                            messageActions = messageActions,
                            msgForUi = msgForUi,
                            groupPos = groupPos,
                            bubbleColors = bubbleColors,
                            httpClient = httpClient,
                            canDeleteOthersMessages = canDeleteOthersMessages,
                            doubleTapReactionEmoji = doubleTapReactionEmoji,
                            onOpenPhoto = onOpenPhoto,
                            onOpenMenu = onOpenMenu,
                            onLongPress = onLongPress,
                            onDismissMenu = onDismissMenu,
                            onStartSelection = onStartSelection,
                            onCopy = onCopy,
                            onCopyLink = onCopyLink,
                            onDelete = onDelete,
                            onEdit = onEdit,
                            onReply = onReply,
                            onForward = onForward,
                            onDownload = onDownload,
                            onReplyReferenceClick = onReplyReferenceClick,
                            ownDisplayName = ownDisplayName,
                            ownAvatarUrl = ownAvatarUrl,
                        )
                    }
                }
            }
        }
    }
}
