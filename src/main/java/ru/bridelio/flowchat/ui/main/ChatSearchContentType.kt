/*
 * Adapts a per-item content-type function into a lookup by index over the given list.
 */
package ru.bridelio.flowchat.ui.main

private class ChatSearchContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
