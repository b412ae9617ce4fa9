/*
 * Adapts a per-item content-type lambda into an index-based lookup over a fixed list.
 */
package ru.bridelio.flowchat.ui.components

@PublishedApi
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
