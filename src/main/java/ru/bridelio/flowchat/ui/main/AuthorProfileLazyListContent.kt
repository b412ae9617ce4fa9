/*
 * Captures every input the profile list needs so the object can be passed where a LazyListScope
 * receiver lambda is expected. Invoking it forwards all the captured values, with the list scope
 * last, to authorProfileLazyList.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import ru.bridelio.flowchat.data.FeedRepository

internal class AuthorProfileLazyListContent(
    private val profile: ru.bridelio.flowchat.data.AuthorProfileUiData,
    private val heroAvatarAnim: Boolean,
    private val viewModel: AuthorProfileViewModel,
    private val onWriteMessage: ((String) -> Unit)?,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.State<AuthorProfileState>,
    private val followSheetKind: androidx.compose.runtime.MutableState<String?>,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val client: okhttp3.OkHttpClient,
    private val feedViewModel: FeedViewModel,
    private val repository: FeedRepository,
    private val onOpenAuthor: ((String) -> Unit)?,
    private val onOpenMention: ((String) -> Unit)?,
    private val menuPostHash: androidx.compose.runtime.MutableState<String?>
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // The positional order must match authorProfileLazyList's parameters. onWriteMessage,
        // onOpenAuthor and onOpenMention share one type, so swapping them would still compile.
        authorProfileLazyList(profile, heroAvatarAnim, viewModel, onWriteMessage, context, scope, state, followSheetKind, snackbarHostState, client, feedViewModel, repository, onOpenAuthor, onOpenMention, menuPostHash, listScope)
    }
}
