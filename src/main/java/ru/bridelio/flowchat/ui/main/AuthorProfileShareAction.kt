/*
 * Shares the captured post by its hash. The callback handed to shareFeedPost shows a "copied"
 * snackbar.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R

internal class AuthorProfileShareAction(
    private val context: android.content.Context,
    private val post: ru.bridelio.flowchat.data.FeedPostUi,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState
) : Function0<Unit> {
    override fun invoke() {
        shareFeedPost(context, post.postHash) {
            // showSnackbar suspends, so it runs in a coroutine launched on the given scope rather
            // than directly in the callback.
            scope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.feed_share_copied))
            }
        }
    }
}
