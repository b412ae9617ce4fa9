package ru.bridelio.flowchat.ui.main

internal class ItemContentTypeLambda(
    private val contentType: ((Any) -> Any?)?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must lie within items; contentType maps that element.
     */
    override fun invoke(index: Int): Any? {
        val element = items[index]
        return (contentType as Function1<Any, Any?>).invoke(element)
    }
}
