/*
 * Adapts a no-argument callback that calls ChatsViewModel.startVideoCall on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class StartVideoCallAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.startVideoCall()
    }
}
