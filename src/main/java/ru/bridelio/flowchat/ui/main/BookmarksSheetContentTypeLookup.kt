package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.BookmarkCollectionUi

// Maps a list index to the content type of the collection at that position.
class BookmarksSheetContentTypeLookup(
    private val contentType: (BookmarkCollectionUi) -> Any?,
    private val items: List<BookmarkCollectionUi>,
) : (Int) -> Any? {
    /**
     * A null result is allowed. Items with equal content types may reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
