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
    val hiddenPeerIds: List<ChatRoomListItem>,
    val activeFolderId: Boolean,
    val hiddenChatIds: Boolean,
    val hiddenChatsSectionExpanded: Array<MessageGroupPosition>,
    val displayItems: List<ChatMessageUi>,
    val hiddenChatsReorderMode: Int,
    val hiddenReorderActiveChatId: Boolean,
    val chatSelectionMode: Set<String>,
    val badgeByChatId: StateFlow<Map<String, Float>>,
    val onChatClick: String?,
    val onChatLongClick: ChatListItemUi,
    val pinnedDmChatIds: Set<String>,
    val peerCallAvailability: String?,
    val outgoingCallsEnabled: Boolean,
    val archivedChatIds: Boolean,
    val replyActions: ChatRoomMessageActions,
    val bubbleColors: ChatBubbleColors,
    val httpClient: OkHttpClient,
    val transparentMessagesEnabled: Boolean,
    val animationsEnabled: String,
    val hiddenChatsUnreadAggregationMode: (List<String>, Int, ChatMessageUi) -> Unit,
    val pinnedPeerIds: (ChatMessageUi) -> Unit,
    val allowSwipeToShowHiddenSection: (ChatMessageUi) -> Unit,
    val mutedPeerIds: () -> Unit,
    val onToggleHiddenChatsSection: (ChatMessageUi) -> Unit,
    val onChatPressed: (ChatMessageUi) -> Unit,
    val onChatLongPressed: (ChatMessageUi) -> Unit,
    val onHiddenSectionLongPressed: (ChatMessageUi) -> Unit,
    val onHiddenSectionOrderChangeRequested: (ChatMessageUi) -> Unit,
    val onHiddenSectionOrderChanged: (ChatMessageUi) -> Unit,
    val onHiddenSectionOrderPreviewChanged: (ChatMessageUi) -> Unit,
    val onReorderScroll: (ChatMessageUi) -> Unit,
    val onChatMuteToggle: (String) -> Unit,
    val onChatPin: String,
    val onChatUnpin: String,
    val onChatMarkRead: Boolean,
    val onSetChatArchived: () -> Unit,
) : Function1<LazyListScope?, Unit> {
    // Unlike the restart lambdas, this one takes only a LazyListScope and no composer or flags.
    // The captured vals are fixed at construction, so every call sees the same references. A null
    // listScope is not checked here and is passed straight to the callee.
    override fun invoke(listScope: LazyListScope?) {
        // Arguments bind by position in field order, with listScope appended last. Many adjacent
        // fields share a type, such as the Booleans, the Strings and the (Any?) -> Unit callbacks.
        // A swapped pair still compiles and misroutes values, so this list, the constructor and
        // chatRoomMessageListContent must stay in one order.
        chatRoomMessageListContent(
            hiddenPeerIds,
            activeFolderId,
            hiddenChatIds,
            hiddenChatsSectionExpanded,
            displayItems,
            hiddenChatsReorderMode,
            hiddenReorderActiveChatId,
            chatSelectionMode,
            badgeByChatId,
            onChatClick,
            onChatLongClick,
            pinnedDmChatIds,
            peerCallAvailability,
            outgoingCallsEnabled,
            archivedChatIds,
            replyActions,
            bubbleColors,
            httpClient,
            transparentMessagesEnabled,
            animationsEnabled,
            hiddenChatsUnreadAggregationMode,
            pinnedPeerIds,
            allowSwipeToShowHiddenSection,
            mutedPeerIds,
            onToggleHiddenChatsSection,
            onChatPressed,
            onChatLongPressed,
            onHiddenSectionLongPressed,
            onHiddenSectionOrderChangeRequested,
            onHiddenSectionOrderChanged,
            onHiddenSectionOrderPreviewChanged,
            onReorderScroll,
            onChatMuteToggle,
            onChatPin,
            onChatUnpin,
            onChatMarkRead,
            onSetChatArchived,
            listScope
        )
    }
}
