/*
 * Turns a per-item key function into a key lookup by index over the list.
 */
package ru.bridelio.flowchat.ui.main

private class ChatSearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
