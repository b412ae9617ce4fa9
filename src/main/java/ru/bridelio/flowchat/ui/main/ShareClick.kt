/*
 * A click handler that shares the post by its hash through shareFeedPost, using the captured
 * context and the no-op callback.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import ru.bridelio.flowchat.data.FeedPostUi

internal class ShareClick(
    private val context: Context,
    private val post: FeedPostUi,
) : () -> Unit {
    override fun invoke() {
        shareFeedPost(context, post.postHash, EmptyShareCallback)
    }
}
