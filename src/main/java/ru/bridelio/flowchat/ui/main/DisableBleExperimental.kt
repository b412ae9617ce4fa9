package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

private suspend fun disableBleExperimental(
    prefs: AppPreferences,
    controller: BleExperimentalController,
) {
    // Saved first, so the preference stays false even if setEnabled throws.
    prefs.setBleExperimentalEnabled(false)
    controller.setEnabled(false)
}
