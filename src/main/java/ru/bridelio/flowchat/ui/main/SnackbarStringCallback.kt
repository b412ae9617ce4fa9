package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.SavedSession

/**
 * Adapts a (String) -> Unit callback that forwards each username to openMention
 * together with everything captured at construction.
 */
private class SnackbarStringCallback(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val chatsVm: ChatsViewModel,
    private val feedRepository: FeedRepository,
    private val selectedTab: MutableState<MainTab>,
    private val authorProfileHash: MutableState<String?>,
    private val session: SavedSession,
    private val openChat: ChatListItemUi,
    private val feedVm: FeedViewModel,
    private val authorProfileHeroAnim: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(username: String) {
        // The arguments go to openMention by position, so their order must match its parameters.
        openMention(scope, snackbarHostState, context, chatsVm, feedRepository, selectedTab, authorProfileHash, session, openChat, feedVm, authorProfileHeroAnim, username)
    }
}
