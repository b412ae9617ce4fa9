/*
 * Turns a list position into a key by calling the given key function with the index and its item.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class AuthorProfileItemKey(
    private val key: ((index: Int, item: FeedPostUi) -> Any),
    private val items: List<FeedPostUi>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items.get(index))
    }
}
