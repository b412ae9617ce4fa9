/*
 * Adapts a no-argument callback that calls ChatsViewModel.startAudioCall on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class StartAudioCallAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.startAudioCall()
    }
}
