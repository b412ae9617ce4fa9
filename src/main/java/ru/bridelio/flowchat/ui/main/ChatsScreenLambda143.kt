/*
 * Bundles a fixed set of chats-screen values into one object that Compose can call like a
 * function. The constructor stores every value. invoke then forwards them, with the Composer and
 * the Int it receives, to chatsScreenContent143. Nothing else happens here, so any change in
 * behaviour belongs in the callee. A new value must be added both to the constructor and to the
 * argument list in invoke.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/** Композируемая лямбда экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda143(
    val isEnabled: Boolean,
    val items: List<Int>,
    val headers: List<Int>,
    val positions: Array<MessageGroupPosition>,
    val listState: LazyListState,
    val spacing: Float,
    val count: Int,
    val isOwn: Boolean,
    val isPinned: Boolean,
    val isEditing: Boolean,
    val selectedIds: Set<*>,
    val query: String,
    val uiState: StateFlow<*>,
    val chat: ChatListItemUi,
    val bubbleColors: ChatBubbleColors,
    val client: OkHttpClient,
    val avatarUrl: String,
    val title: String,
    val isMuted: Boolean,
    val isSilent: Boolean,
    val mentionIds: Set<Int>,
    val draft: String,
    val canReply: Boolean,
    val replyText: String,
    val actions: ChatRoomMessageActions,
    val onMessageLongPress: (String, String, String) -> (Int),
    val onOpen: (String) -> (Int),
    val onDismiss: (Int) -> (Int),
    val onRefresh: () -> (Int),
    val onAction1: (String) -> (Int),
    val onAction2: (String) -> (Int),
    val onAction3: (String) -> (Int),
    val onAction4: (String) -> (Int),
    val onAction5: (String) -> (Int),
    val onAction6: (String) -> (Int),
    val onAction7: (String) -> (Int),
    val onAction8: (String) -> (Int),
    val onAction9: (String) -> (Int),
    val onClear: () -> (Int),
    val offsetStart: Float,
    val offsetEnd: Float,
    val width: Int,
    val height: Int,
    val padding: Int,
    val radius: Int,
    val maxLines: Int,
    val lineCount: Int,
    val index: Int,
) : (Composer, Int) -> Unit {
    // All fields are read-only, so every call reuses the same references. Objects such as
    // listState, uiState and the positions array can still change inside, and the callee sees
    // those changes at call time.
    override fun invoke(p0: Composer, p1: Int) {
        // Arguments follow the constructor order exactly, with p0 and p1 last. Nine callbacks
        // share the type (String) -> Int, so swapping two of them still compiles but wires the
        // wrong handler to a slot.
        chatsScreenContent143(isEnabled, items, headers, positions, listState, spacing, count, isOwn, isPinned, isEditing, selectedIds, query, uiState, chat, bubbleColors, client, avatarUrl, title, isMuted, isSilent, mentionIds, draft, canReply, replyText, actions, onMessageLongPress, onOpen, onDismiss, onRefresh, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onClear, offsetStart, offsetEnd, width, height, padding, radius, maxLines, lineCount, index, p0, p1)
    }
}
