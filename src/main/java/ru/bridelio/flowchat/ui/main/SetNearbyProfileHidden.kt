/*
 * Saves whether the nearby profile is hidden and applies the same value to the controller's
 * profiles straight away.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

internal suspend fun setNearbyProfileHidden(
    prefs: AppPreferences,
    on: Boolean,
    controller: BleExperimentalController,
) {
    prefs.setNearbyProfileHidden(on)
    controller.profiles.applyLocalVisibility(on)
}
