/*
 * Binds one chat to a click callback, giving a no-argument action that calls it with that chat.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

private class ChatClickAction(
    private val onChatClick: (ChatListItemUi) -> Unit,
    private val chat: ChatListItemUi,
) : () -> Unit {
    override fun invoke() {
        onChatClick(chat)
    }
}
