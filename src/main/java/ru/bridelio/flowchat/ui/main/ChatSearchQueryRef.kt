/*
 * Forwards each search query string to the view model's chat search handler.
 */
package ru.bridelio.flowchat.ui.main

private class ChatSearchQueryRef(private val viewModel: ChatsViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onChatSearchQueryChange(query)
    }
}
