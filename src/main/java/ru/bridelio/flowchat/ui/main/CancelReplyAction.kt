/*
 * Adapts a no-argument callback that calls ChatsViewModel.cancelReply on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class CancelReplyAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.cancelReply()
    }
}
