/*
 * Callable that clears the chat search through the view model when invoked.
 */
package ru.bridelio.flowchat.ui.main

private class ClearChatSearchRef(private val viewModel: ChatsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearChatSearch()
    }
}
