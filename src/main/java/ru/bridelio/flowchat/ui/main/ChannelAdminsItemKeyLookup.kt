/*
 * Turns a row index into the key computed for the item at that index.
 */
package ru.bridelio.flowchat.ui.main

import kotlin.jvm.functions.Function1

class ChannelAdminsItemKeyLookup<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any =
        key(items[index])
}
