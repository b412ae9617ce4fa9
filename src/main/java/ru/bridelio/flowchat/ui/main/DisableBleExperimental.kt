/*
 * Turns the experimental BLE mode off. One overload saves the flag and then disables the
 * controller, in that order.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private suspend fun disableBleExperimental(
    prefs: AppPreferences,
    controller: BleExperimentalController,
) {
    prefs.setBleExperimentalEnabled(false)
    controller.setEnabled(false)
}

internal suspend fun disableBleExperimental(context: Context) {
    // Only the saved flag changes here; no controller is touched.
    AppPreferences(context).setBleExperimentalEnabled(false)
}
