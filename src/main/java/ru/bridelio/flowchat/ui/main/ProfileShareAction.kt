/*
 * Shares one post by its hash through shareFeedPost. Whenever that function runs the given lambda,
 * a snackbar shows the copied message.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi

internal class ProfileShareAction(
    private val context: Context,
    private val post: FeedPostUi,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        shareFeedPost(context, post.postHash) {
            // showSnackbar is a suspend function that waits until the snackbar is dismissed, so it
            // runs in a coroutine launched on scope.
            scope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.feed_share_copied))
            }
        }
    }
}
