/*
 * Post transform that sets the like count and liked flag to fixed values; other fields stay
 * unchanged.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class LikeCopyUpdate(
    private val count: Int,
    private val liked: Boolean
) : (FeedPostUi) -> FeedPostUi {
    override fun invoke(p: FeedPostUi): FeedPostUi =
        p.copy(likesCount = count, liked = liked)
}
