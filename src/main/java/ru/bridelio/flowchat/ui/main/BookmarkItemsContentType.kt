/*
 * Gives every index a null content type, but an index outside items throws from the list lookup
 * first.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

private class BookmarkItemsContentType(
    private val items: List<FeedPostUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
