package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.SavedSession

/**
 * Adapts a (String) -> Unit callback that forwards each uid to openMention
 * together with everything captured at construction.
 */
private class SnackbarStringCallback(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val chatsVm: ChatsViewModel,
    private val feedRepository: FeedRepository,
    private val state1: MutableState<MainTab>,
    private val state2: MutableState<String?>,
    private val session: SavedSession,
    private val chat: ChatListItemUi,
    private val feedVm: FeedViewModel,
    private val state3: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(uid: String) {
        // The argument order must match onSnackbarResult's parameters, because state1, state2 and
        // state3 share one type and a swap would still compile.
        openMention(scope, snackbarHostState, context, chatsVm, feedRepository, state1, state2, session, chat, feedVm, state3, uid)
    }
}
