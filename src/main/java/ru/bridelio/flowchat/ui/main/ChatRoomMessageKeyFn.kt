package ru.bridelio.flowchat.ui.main

/** Maps an item index to its key for LazyListScope.items. */
class ChatRoomMessageKeyFn(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * idx must be within items; keys must be unique across the list.
     */
    override fun invoke(idx: Int): Any? = key.invoke(items[idx])
}
