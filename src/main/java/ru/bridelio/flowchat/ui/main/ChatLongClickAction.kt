/*
 * Binds one chat to a long-click callback, giving a no-argument action that passes that chat on.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

private class ChatLongClickAction(
    private val onChatLongClick: (ChatListItemUi) -> Unit,
    private val chat: ChatListItemUi,
) : () -> Unit {
    override fun invoke() {
        onChatLongClick(chat)
    }
}
