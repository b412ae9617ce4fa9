/*
 * Turns a per-post content type function into an index lookup over the given list.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

class FeedPostContentType(
    private val contentType: (FeedPostUi) -> Any?,
    private val items: List<FeedPostUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
