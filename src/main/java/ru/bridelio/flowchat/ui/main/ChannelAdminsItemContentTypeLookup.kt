/*
 * Turns a row index into the content type that contentType gives the item there.
 */
package ru.bridelio.flowchat.ui.main

import kotlin.jvm.functions.Function1

class ChannelAdminsItemContentTypeLookup<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
