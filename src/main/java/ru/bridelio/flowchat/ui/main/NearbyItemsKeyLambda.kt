/*
 * Turns a lazy-list index into its message in items and returns key applied to that message.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.nearby.NearbyMessage

private class NearbyItemsKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<NearbyMessage>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
