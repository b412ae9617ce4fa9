/*
 * Share action for one post that passes the post's hash to shareFeedPost and gives it a callback
 * that shows a "copied" snackbar.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi

internal class ShareFeedPostAction(
    private val context: Context,
    private val post: FeedPostUi,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        shareFeedPost(context, post.postHash) {
            // showSnackbar is a suspend function, so the callback launches it in the given scope
            // instead of calling it directly.
            scope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.feed_share_copied))
            }
        }
    }
}
