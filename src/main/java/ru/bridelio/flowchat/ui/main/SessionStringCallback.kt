package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.SavedSession

/**
 * Adapts a (String) -> Unit callback: each received hash is forwarded with the captured session,
 * view models and states to openAuthor.
 */
private class SessionStringCallback(
    private val session: SavedSession,
    private val chatsVm: ChatsViewModel,
    private val openChat: ChatListItemUi,
    private val feedVm: FeedViewModel,
    private val authorProfileHash: MutableState<String?>,
    private val selectedTab: MutableState<MainTab>,
    private val authorProfileHeroAnim: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(hash: String) {
        openAuthor(session, chatsVm, openChat, feedVm, authorProfileHash, selectedTab, authorProfileHeroAnim, hash)
    }
}
