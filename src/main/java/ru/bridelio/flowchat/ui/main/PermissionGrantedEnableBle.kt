/*
 * Saves the experimental BLE flag as on and then enables the controller. If that second call
 * throws, the saved flag stays on.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private suspend fun permissionGrantedEnableBle(
    prefs: AppPreferences,
    controller: BleExperimentalController,
) {
    prefs.setBleExperimentalEnabled(true)
    controller.setEnabled(true)
}
