/*
 * Stores 48 read-only values and, each time it is invoked, passes them with the incoming Composer
 * and change mask to restartChatRoomMessageList. The captured set mixes a LazyListState, a
 * StateFlow, an OkHttpClient, a ChatRoomMessageActions, a ChatListItemUi, a ChatBubbleColors,
 * lists, sets, an array, Boolean flags, Float and Int values, and 14 callbacks. Nothing is
 * computed or mutated here. The class only keeps the exact argument list so that the target can be
 * called again with the same inputs.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/** Recompose lambda: forwards the captured message list arguments together with the composer and flags. */
@Suppress("unused")
class ChatRoomMessageListRestartLambda(
    val hiddenChatIds: Boolean,
    val displayItems: List<Any?>,
    val hiddenPeerIds: List<Any?>,
    val hiddenChatsSectionExpanded: Array<MessageGroupPosition>,
    val onSetHiddenChatsSectionExpanded: LazyListState,
    val hiddenChatsReorderMode: Float,
    val hiddenReorderActiveChatId: Int,
    val hiddenReorderDragOffsetPx: Boolean,
    val folderTabs: Boolean,
    val activeFolderId: Boolean,
    val chatSelectionMode: Set<Any?>,
    val removingChatIds: String,
    val badgeByChatId: StateFlow<Any?>,
    val onChatClick: ChatListItemUi,
    val onChatLongClick: ChatBubbleColors,
    val httpClient: OkHttpClient,
    val peerCallAvailability: String,
    val outgoingCallsEnabled: String,
    val transparentMessagesEnabled: Boolean,
    val animationsEnabled: Boolean,
    val pinnedDmChatIds: Set<Any?>,
    val hiddenChatsUnreadAggregationMode: String,
    val allowSwipeToShowHiddenSection: Boolean,
    val peerIdByChatId: String,
    val archivedChatIds: ChatRoomMessageActions,
    val onToggleHiddenChatsSection: (Any?, Any?, Any?) -> Unit,
    val onChatPressed: (Any?) -> Unit,
    val onChatLongPressed: (Any?) -> Unit,
    val onHiddenSectionLongPressed: () -> Unit,
    val onHiddenSectionOrderChangeRequested: (Any?) -> Unit,
    val onHiddenSectionOrderChanged: (Any?) -> Unit,
    val onHiddenSectionOrderPreviewChanged: (Any?) -> Unit,
    val onReorderScroll: (Any?) -> Unit,
    val onChatMuteToggle: (Any?) -> Unit,
    val onChatPin: (Any?) -> Unit,
    val onChatUnpin: (Any?) -> Unit,
    val onChatMarkRead: (Any?) -> Unit,
    val onSetChatArchived: (Any?) -> Unit,
    val onSetChatHidden: () -> Unit,
    val onSetChatTransparent: Float,
    val bottomPadding: Float,
    val i: Int,
    val topPadding: Int,
    val dimension0: Int,
    val nodeSlot00: Int,
    val dimension1: Int,
    val nodeSlot01: Int,
    val defaultFlags: Int,
) : Function2<Composer?, Int?, Unit> {
    // Has the (Composer, Int) -> Unit form Compose uses when re-running a composable. Both
    // arguments are nullable and are handed on without a check, so null handling belongs to
    // restartChatRoomMessageList.
    override fun invoke(composer: Composer?, changed: Int?) {
        // Every field binds by position, so a field's declared type and its place in this list
        // decide which parameter it fills. For example, hiddenChatsSectionExpanded carries an
        // Array<MessageGroupPosition> and onSetHiddenChatsSectionExpanded a LazyListState. Many
        // neighbours share a type, such as the Boolean pair folderTabs and activeFolderId or the
        // String pair peerCallAvailability and outgoingCallsEnabled. Reordering either pair still
        // compiles yet swaps the values the target receives. The trailing Int block ending in
        // defaultFlags must stay just ahead of composer and changed.
        restartChatRoomMessageList(
            hiddenChatIds,
            displayItems,
            hiddenPeerIds,
            hiddenChatsSectionExpanded,
            onSetHiddenChatsSectionExpanded,
            hiddenChatsReorderMode,
            hiddenReorderActiveChatId,
            hiddenReorderDragOffsetPx,
            folderTabs,
            activeFolderId,
            chatSelectionMode,
            removingChatIds,
            badgeByChatId,
            onChatClick,
            onChatLongClick,
            httpClient,
            peerCallAvailability,
            outgoingCallsEnabled,
            transparentMessagesEnabled,
            animationsEnabled,
            pinnedDmChatIds,
            hiddenChatsUnreadAggregationMode,
            allowSwipeToShowHiddenSection,
            peerIdByChatId,
            archivedChatIds,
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
            onSetChatHidden,
            onSetChatTransparent,
            bottomPadding,
            i,
            topPadding,
            dimension0,
            nodeSlot00,
            dimension1,
            nodeSlot01,
            defaultFlags,
            composer,
            changed
        )
    }
}
