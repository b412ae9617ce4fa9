package ru.bridelio.flowchat.data

/** The last stored feed page of one sort mode (FeedListCache). */
data class CachedFeedPage(
    val sort: FeedSortMode,
    val posts: List<FeedPostUi>,
    val hasMore: Boolean,
)
