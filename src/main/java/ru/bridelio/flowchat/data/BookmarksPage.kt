package ru.bridelio.flowchat.data

/** One load of the bookmarks sheet: the posts of the chosen folder and every folder. */
data class BookmarksPage(
    val posts: List<FeedPostUi>,
    val collections: List<BookmarkCollectionUi>,
    val collectionsAvailable: Boolean,
)
