/*
 * Turns a per-item key lambda into an index lookup over the list.
 */
package ru.bridelio.flowchat.ui.components

@PublishedApi
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
