package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.SavedSession

/**
 * Adapts a (String) -> Unit callback: each received uid is forwarded with the captured session,
 * view models and states to openAuthor.
 */
private class SessionStringCallback(
    private val session: SavedSession,
    private val chatsVm: ChatsViewModel,
    private val chat: ChatListItemUi,
    private val feedVm: FeedViewModel,
    private val state: MutableState<String?>,
    private val state1: MutableState<MainTab>,
    private val state2: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(uid: String) {
        openAuthor(session, chatsVm, chat, feedVm, state, state1, state2, uid)
    }
}
