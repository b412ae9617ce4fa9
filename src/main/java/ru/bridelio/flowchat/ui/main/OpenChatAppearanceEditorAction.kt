/*
 * Adapts a no-argument callback that calls ChatsViewModel.openChatAppearanceEditor on each
 * invocation.
 */
package ru.bridelio.flowchat.ui.main

private class OpenChatAppearanceEditorAction(private val chatsVm: ChatsViewModel) : Function0<Unit> {
    override fun invoke() {
        chatsVm.openChatAppearanceEditor()
    }
}
