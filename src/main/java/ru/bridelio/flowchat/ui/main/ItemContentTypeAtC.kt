/*
 * Looks up the item at an index and returns contentType applied to it.
 */
package ru.bridelio.flowchat.ui.main

private class ItemContentTypeAtC(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
