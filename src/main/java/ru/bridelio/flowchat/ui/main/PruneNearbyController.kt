/*
 * Loops forever, waiting one minute and then asking the nearby controller to prune if idle, until
 * the coroutine is cancelled.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.delay

import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private suspend fun pruneNearbyControllerWhenIdle(controller: BleExperimentalController) {
    while (true) {
        delay(60_000L)
        controller.pruneIfIdle()
    }
}
