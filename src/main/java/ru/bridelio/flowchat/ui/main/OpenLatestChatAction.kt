/*
 * Click action that passes the chat the State holds at call time, not at creation, to the view
 * model's openChat.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.State

import ru.bridelio.flowchat.data.ChatListItemUi

/** Открывает актуальный чат из [latestChat]. */
internal class OpenLatestChatAction(
    private val viewModel: ChatsViewModel,
    private val latestChat: State<ChatListItemUi>,
) : () -> Unit {
    override fun invoke() {
        viewModel.openChat(latestChat.value)
    }
}
