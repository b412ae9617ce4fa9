/*
 * DisposableEffect result that tells the controller the nearby chat is closed when the effect
 * leaves composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult

import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private class NearbyChatDisposable(private val controller: BleExperimentalController) : DisposableEffectResult {
    override fun dispose() {
        controller.setChatOpen(false)
    }
}
