/*
 * Callable that forwards a chat search group to the view model's openChatSearchGroup method when
 * invoked.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatSearchGroupUi

private class OpenChatSearchGroupRef(private val viewModel: ChatsViewModel) : (ChatSearchGroupUi) -> Unit {
    override fun invoke(group: ChatSearchGroupUi) {
        viewModel.openChatSearchGroup(group)
    }
}
