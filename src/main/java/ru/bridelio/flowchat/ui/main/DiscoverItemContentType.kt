/*
 * Gives every discover row the same null content type, after first reading items at that index.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.DiscoverChannelUi

private class DiscoverItemContentType(
    private val items: List<DiscoverChannelUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
