/*
 * Post transform that copies the like count and liked flag back from a captured post; other
 * current fields stay.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class LikeFailureCopy(
    private val original: FeedPostUi
) : (FeedPostUi) -> FeedPostUi {
    override fun invoke(p: FeedPostUi): FeedPostUi =
        p.copy(likesCount = original.likesCount, liked = original.liked)
}
