package ru.bridelio.flowchat.ui.main

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
