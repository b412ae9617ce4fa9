/*
 * Post transform that writes a given like count and liked flag into a copy of the input post.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class LikeResultCopy(
    private val count: Int,
    private val liked: Boolean
) : (FeedPostUi) -> FeedPostUi {
    override fun invoke(p: FeedPostUi): FeedPostUi =
        p.copy(likesCount = count, liked = liked)
}
