/*
 * Adapts a no-argument callback that calls ChatsViewModel.botStartChat on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class BotStartChatAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.botStartChat()
    }
}
