/*
 * Adapts the two-argument key function so it takes only an index, passing it the item found there.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

private class BookmarkItemsKey(
    private val key: (Int, FeedPostUi) -> Any,
    private val items: List<FeedPostUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
