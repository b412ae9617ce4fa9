/*
 * Adapts a no-argument callback that calls ChatsViewModel.closeChatAppearanceEditor on each
 * invocation.
 */
package ru.bridelio.flowchat.ui.main

private class CloseChatAppearanceEditorAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.closeChatAppearanceEditor()
    }
}
