/*
 * Captures the 37 values needed to fill a lazy message list and hands them, together with the
 * LazyListScope it is invoked with, to chatRoomMessageListContent. Its Function1<LazyListScope?,
 * Unit> shape is that of a LazyColumn content block, so an instance can be used where such a block
 * is expected. Fields are fixed at construction, and invoke reads all of them on every call
 * without storing anything. Being internal, the class is visible only inside its module.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatRoomListItem
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/** Lazy list content lambda: forwards the captured arguments together with the list scope. */
@Suppress("unused")
internal class ChatRoomMessageListContentLambda(
    val listItems: List<ChatRoomListItem>,
    val hasMoreOlder: Boolean,
    val loadingOlder: Boolean,
    val groupByIndex: Array<MessageGroupPosition>,
    val messages: List<ChatMessageUi>,
    val trackedSize: Int,
    val messageEnterAnimationEnabled: Boolean,
    val skipAppearAnimationHashes: Set<String>,
    val uploadProgress: StateFlow<Map<String, Float>>,
    val flashMessageHash: String?,
    val chat: ChatListItemUi,
    val selectedMessageHashes: Set<String>,
    val menuMessageHash: String?,
    val doubleTapReactionEnabled: Boolean,
    val messageSelectionActive: Boolean,
    val messageActions: ChatRoomMessageActions,
    val bubbleColors: ChatBubbleColors,
    val httpClient: OkHttpClient,
    val canDeleteOthersMessages: Boolean,
    val doubleTapReactionEmoji: String,
    val onOpenPhoto: (List<String>, Int, ChatMessageUi) -> Unit,
    val onOpenMenu: (ChatMessageUi) -> Unit,
    val onLongPress: (ChatMessageUi) -> Unit,
    val onDismissMenu: () -> Unit,
    val onStartSelection: (ChatMessageUi) -> Unit,
    val onCopy: (ChatMessageUi) -> Unit,
    val onCopyLink: (ChatMessageUi) -> Unit,
    val onDelete: (ChatMessageUi) -> Unit,
    val onEdit: (ChatMessageUi) -> Unit,
    val onReply: (ChatMessageUi) -> Unit,
    val onForward: (ChatMessageUi) -> Unit,
    val onDownload: (ChatMessageUi) -> Unit,
    val onReplyReferenceClick: (String) -> Unit,
    val ownDisplayName: String,
    val ownAvatarUrl: String,
    val loading: Boolean,
    val onLoadOlder: () -> Unit,
) : Function1<LazyListScope?, Unit> {
    // The scope arrives nullable and is forwarded unchecked as the final argument. Lists, sets and
    // the groupByIndex array are held by reference, not copied, so changes made to those objects
    // later show up on the next invoke. Replacing one with a new object needs a new instance of
    // this class. uploadProgress is passed as the StateFlow itself, not as a value read from it.
    override fun invoke(listScope: LazyListScope?) {
        // Binding is positional: the order must match chatRoomMessageListContent's parameters,
        // with listScope last. Seven adjacent (ChatMessageUi) -> Unit callbacks, from onCopy to
        // onDownload, share one type. Swapping onDelete and onEdit would still compile, but each
        // callback would arrive in the other's slot. The same applies to ownDisplayName and
        // ownAvatarUrl, which are both String.
        chatRoomMessageListContent(
            listItems,
            hasMoreOlder,
            loadingOlder,
            groupByIndex,
            messages,
            trackedSize,
            messageEnterAnimationEnabled,
            skipAppearAnimationHashes,
            uploadProgress,
            flashMessageHash,
            chat,
            selectedMessageHashes,
            menuMessageHash,
            doubleTapReactionEnabled,
            messageSelectionActive,
            messageActions,
            bubbleColors,
            httpClient,
            canDeleteOthersMessages,
            doubleTapReactionEmoji,
            onOpenPhoto,
            onOpenMenu,
            onLongPress,
            onDismissMenu,
            onStartSelection,
            onCopy,
            onCopyLink,
            onDelete,
            onEdit,
            onReply,
            onForward,
            onDownload,
            onReplyReferenceClick,
            ownDisplayName,
            ownAvatarUrl,
            loading,
            onLoadOlder,
            listScope
        )
    }
}
