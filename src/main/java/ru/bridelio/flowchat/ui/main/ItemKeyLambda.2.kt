package ru.bridelio.flowchat.ui.main

internal class ItemKeyLambda(
    private val key: ((Any) -> Any)?,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must lie within items; the key function maps that element.
     */
    override fun invoke(index: Int): Any {
        val element = items[index]
        return (key as Function1<Any, Any>).invoke(element)
    }
}
