package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/** Lazy list content lambda: forwards the captured arguments together with the list scope. */
@Suppress("unused")
class ChatRoomMessageListContentLambda(
    val hiddenPeerIds: List<Any?>,
    val activeFolderId: Boolean,
    val hiddenChatIds: Boolean,
    val hiddenChatsSectionExpanded: Array<MessageGroupPosition>,
    val displayItems: List<Any?>,
    val hiddenChatsReorderMode: Int,
    val hiddenReorderActiveChatId: Boolean,
    val chatSelectionMode: Set<Any?>,
    val badgeByChatId: StateFlow<Any?>,
    val onChatClick: String,
    val onChatLongClick: ChatListItemUi,
    val pinnedDmChatIds: Set<Any?>,
    val peerCallAvailability: String,
    val outgoingCallsEnabled: Boolean,
    val archivedChatIds: Boolean,
    val replyActions: ChatRoomMessageActions,
    val bubbleColors: ChatBubbleColors,
    val httpClient: OkHttpClient,
    val transparentMessagesEnabled: Boolean,
    val animationsEnabled: String,
    val hiddenChatsUnreadAggregationMode: (Any?, Any?, Any?) -> Unit,
    val pinnedPeerIds: (Any?) -> Unit,
    val allowSwipeToShowHiddenSection: (Any?) -> Unit,
    val mutedPeerIds: () -> Unit,
    val onToggleHiddenChatsSection: (Any?) -> Unit,
    val onChatPressed: (Any?) -> Unit,
    val onChatLongPressed: (Any?) -> Unit,
    val onHiddenSectionLongPressed: (Any?) -> Unit,
    val onHiddenSectionOrderChangeRequested: (Any?) -> Unit,
    val onHiddenSectionOrderChanged: (Any?) -> Unit,
    val onHiddenSectionOrderPreviewChanged: (Any?) -> Unit,
    val onReorderScroll: (Any?) -> Unit,
    val onChatMuteToggle: (Any?) -> Unit,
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
