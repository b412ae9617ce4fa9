/*
 * Handles a long press on a chat row by entering selection mode with only that chat selected.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatListItemUi

internal class ChatRowLongPress(
    private val chat: ChatListItemUi,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // While selection mode is already on, a long press does nothing and leaves the selection
        // as it is.
        if (!selectionMode.value) {
            selectionMode.value = true
            selected.value = setOf(chat.chatHash)
        }
    }
}
