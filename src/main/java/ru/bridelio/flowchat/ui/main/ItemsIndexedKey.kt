/*
 * Builds each row key by passing the index and its post from items to key.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

private class ItemsIndexedKey(
    private val key: (Int, FeedPostUi) -> Any,
    private val items: List<FeedPostUi>,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
