/*
 * Long-click action that copies the chat held by latestChat at call time into the shared menuChat
 * state that every row's content receives.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.bridelio.flowchat.data.ChatListItemUi

/** Запоминает актуальный чат для контекстного меню. */
internal class SetMenuChatAction(
    private val latestChat: State<ChatListItemUi>,
    private val menuChat: MutableState<ChatListItemUi?>,
) : () -> Unit {
    override fun invoke() {
        menuChat.value = latestChat.value
    }
}
