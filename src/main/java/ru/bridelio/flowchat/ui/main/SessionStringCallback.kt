package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.SavedSession

/**
 * Adapts a (String) -> Unit callback: each received uid is forwarded with the captured session,
 * view models and states to MainScreenActions.onResult.
 */
private class SessionStringCallback(
    private val session: SavedSession,
    private val chatsVm: ChatsViewModel,
    private val chat: ChatListItemUi,
    private val feedVm: FeedViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
) : Function1<String, Unit> {
    override fun invoke(uid: String) {
        MainScreenActions.onResult(session, chatsVm, chat, feedVm, state, state1, state2, uid)
    }
}
