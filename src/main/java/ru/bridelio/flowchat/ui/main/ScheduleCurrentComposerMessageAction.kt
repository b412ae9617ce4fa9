/*
 * Adapts a Long callback that passes the scheduled time in milliseconds to
 * ChatsViewModel.scheduleCurrentComposerMessage.
 */
package ru.bridelio.flowchat.ui.main

internal class ScheduleCurrentComposerMessageAction(private val chatsVm: ChatsViewModel) : Function1<Long, Unit> {
    override fun invoke(scheduledAtMillis: Long) {
        chatsVm.scheduleCurrentComposerMessage(scheduledAtMillis)
    }
}
