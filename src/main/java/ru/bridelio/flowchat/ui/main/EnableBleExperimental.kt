/*
 * Turns the experimental BLE mode on by saving the flag and then enabling the controller.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private suspend fun enableBleExperimental(
    prefs: AppPreferences,
    controller: BleExperimentalController,
) {
    prefs.setBleExperimentalEnabled(true)
    controller.setEnabled(true)
}
