/*
 * Handles a tap on a chat row as a plain callback. In selection mode it toggles the chat's hash in
 * the selected set; otherwise it passes the chat to onPickChat.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatListItemUi

internal class ChatRowClick(
    private val chat: ChatListItemUi,
    private val onPickChat: (ChatListItemUi) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The mode is read at tap time, so one instance follows later mode changes.
        if (selectionMode.value) {
            selected.value = if (selected.value.contains(chat.chatHash)) {
                selected.value - chat.chatHash
            } else {
                selected.value + chat.chatHash
            }
        } else {
            onPickChat(chat)
        }
    }
}
