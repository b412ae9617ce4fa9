/*
 * Key lookup that passes both the index and the item at that index to the key function.
 */
package ru.bridelio.flowchat.ui.main

class ItemKeyLambda(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
