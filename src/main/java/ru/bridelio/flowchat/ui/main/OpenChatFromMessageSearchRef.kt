/*
 * Callable that passes a chosen global message search result to the view model's
 * openChatFromMessageSearchResult method.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GlobalMessageSearchResultUi

private class OpenChatFromMessageSearchRef(private val viewModel: ChatsViewModel) : (GlobalMessageSearchResultUi) -> Unit {
    override fun invoke(result: GlobalMessageSearchResultUi) {
        viewModel.openChatFromMessageSearchResult(result)
    }
}
