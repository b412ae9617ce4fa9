/*
 * Adapts a suspending Boolean query. It asks ChatsViewModel whether the captured chat's contact,
 * looked up by contactHash, is blocked.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatListItemUi

private class IsContactBlockedAction(
    private val chatsVm: ChatsViewModel,
    private val chat: ChatListItemUi,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return chatsVm.isContactBlocked(chat.contactHash)
    }
}
