/*
 * Adapts a no-argument callback that calls ChatsViewModel.cancelEdit on each invocation.
 */
package ru.bridelio.flowchat.ui.main

private class CancelEditAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.cancelEdit()
    }
}
