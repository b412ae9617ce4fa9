/*
 * Callable that passes a user id string to the view model's openChatWithUser.
 */
package ru.bridelio.flowchat.ui.main

private class OpenChatWithUserRef(private val viewModel: ChatsViewModel) : (String) -> Unit {
    override fun invoke(userId: String) {
        viewModel.openChatWithUser(userId)
    }
}
