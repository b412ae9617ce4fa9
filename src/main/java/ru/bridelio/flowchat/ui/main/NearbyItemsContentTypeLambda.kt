/*
 * Content-type lookup for a lazy list: it takes an index, finds that message in items and passes
 * it to contentType.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.nearby.NearbyMessage

private class NearbyItemsContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<NearbyMessage>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
