/*
 * Adapts a per-item key lambda to LazyColumn's index-based key form by indexing the captured list.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

/** `key` для `LazyColumn` по индексу элемента. */
class ChatListKeyFunction(
    private val key: (ChatListItemUi) -> Any,
    private val items: List<ChatListItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
