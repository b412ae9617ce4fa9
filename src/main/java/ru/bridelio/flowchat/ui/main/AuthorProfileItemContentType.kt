/*
 * Reports a null content type for every position, after reading that position's item.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class AuthorProfileItemContentType(
    private val items: List<FeedPostUi>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
