/*
 * Adapts a two-Double callback that passes latitude, then longitude, in that order to
 * ChatsViewModel.sendLocation.
 */
package ru.bridelio.flowchat.ui.main

internal class SendLocationAction(private val chatsVm: ChatsViewModel) : Function2<Double, Double, Unit> {
    override fun invoke(latitude: Double, longitude: Double) {
        chatsVm.sendLocation(latitude, longitude)
    }
}
