/*
 * Turns a row index into a list key by calling key with the index and items[index].
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.DiscoverChannelUi

private class DiscoverItemKey(
    private val key: (Int, DiscoverChannelUi) -> Any,
    private val items: List<DiscoverChannelUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
