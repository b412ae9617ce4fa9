package ru.bridelio.flowchat.data

/** A bookmark folder as the bookmarks sheet shows it. */
data class BookmarkCollectionUi(
    val id: Int,
    val name: String,
    val count: Int,
)
