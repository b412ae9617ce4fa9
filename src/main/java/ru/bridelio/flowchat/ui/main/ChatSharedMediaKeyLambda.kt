/*
 * Turns a grid index into an item key by applying key to items[index].
 */
package ru.bridelio.flowchat.ui.main

internal class ChatSharedMediaKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
