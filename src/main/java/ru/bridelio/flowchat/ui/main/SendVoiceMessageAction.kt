/*
 * Adapts a VoiceRecordResult callback so that each recording result is handed as is to
 * ChatsViewModel.sendVoiceMessage.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.VoiceRecordResult

private class SendVoiceMessageAction(private val chatsVm: ChatsViewModel) : Function1<VoiceRecordResult, Unit> {
    override fun invoke(voice: VoiceRecordResult) {
        chatsVm.sendVoiceMessage(voice)
    }
}
