/*
 * One loaded page of feed posts, plus whether more pages follow.
 */
package ru.bridelio.flowchat.data

data class FeedPage(
    val posts: List<FeedPostUi>,
    val hasMore: Boolean,
)
