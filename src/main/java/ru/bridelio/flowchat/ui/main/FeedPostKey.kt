/*
 * Maps a list index to the key function's result for the post at that position.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

class FeedPostKey(
    private val key: (FeedPostUi) -> Any,
    private val items: List<FeedPostUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
