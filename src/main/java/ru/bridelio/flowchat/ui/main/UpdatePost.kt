package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.FeedPostUi

/**
 * Replaces, in a screen's own post list, every post with a matching hash by its transformed copy;
 * all other posts are kept as they are.
 */
internal fun updatePost(
    posts: MutableState<List<FeedPostUi>>,
    postHash: String,
    transform: (FeedPostUi) -> FeedPostUi,
) {
    posts.value = posts.value.map { if (it.postHash == postHash) transform(it) else it }
}
