/*
 * Lazy list item that draws ChatUnreadGroupLabel with the unread count fixed when the item object
 * is created.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Подпись группы непрочитанных чатов. */
internal class UnreadChatsLabelItem(
    private val unreadChats: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChatUnreadGroupLabel(unreadChats)
    }
}
