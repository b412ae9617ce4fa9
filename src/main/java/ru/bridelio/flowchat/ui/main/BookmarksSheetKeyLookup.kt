package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.BookmarkCollectionUi

// Maps a list index to the key of the collection at that position.
class BookmarksSheetKeyLookup(
    private val key: (BookmarkCollectionUi) -> Any,
    private val items: List<BookmarkCollectionUi>,
) : (Int) -> Any {
    /**
     * Lazy lists require keys to be unique, so the key function must not repeat a key across
     * items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
