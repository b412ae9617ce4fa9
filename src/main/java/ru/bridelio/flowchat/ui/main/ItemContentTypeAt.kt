package ru.bridelio.flowchat.ui.main

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
