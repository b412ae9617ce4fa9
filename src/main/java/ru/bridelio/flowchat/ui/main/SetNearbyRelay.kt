/*
 * Saves the nearby relay setting and passes the same value to the controller's relay advertising.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

internal suspend fun setNearbyRelay(
    prefs: AppPreferences,
    on: Boolean,
    controller: BleExperimentalController,
) {
    prefs.setNearbyRelayEnabled(on)
    controller.setRelayAdvertised(on)
}
