/*
 * Adapts a per-item contentType lambda to the index-based form LazyColumn expects by looking each
 * index up in the captured list.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

/** `contentType` для `LazyColumn` по индексу элемента. */
class ChatListContentTypeFunction(
    private val contentType: (ChatListItemUi) -> Any?,
    private val items: List<ChatListItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
