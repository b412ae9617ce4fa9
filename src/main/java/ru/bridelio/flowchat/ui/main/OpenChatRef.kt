/*
 * Callable that forwards a chat list item to the view model's openChat method.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

private class OpenChatRef(private val viewModel: ChatsViewModel) : (ChatListItemUi) -> Unit {
    override fun invoke(item: ChatListItemUi) {
        viewModel.openChat(item)
    }
}
