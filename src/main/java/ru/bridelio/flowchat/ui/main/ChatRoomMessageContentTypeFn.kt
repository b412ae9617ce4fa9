package ru.bridelio.flowchat.ui.main

/** Maps an item index to its content type for LazyListScope.items. */
class ChatRoomMessageContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(idx: Int): Any? =
        contentType.invoke(items[idx])
}
