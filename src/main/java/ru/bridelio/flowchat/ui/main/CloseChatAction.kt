/*
 * Adapts a no-argument callback that calls ChatsViewModel.closeChat on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class CloseChatAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.closeChat()
    }
}
