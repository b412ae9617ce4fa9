/*
 * Sets the nearby controller's local profile from the saved session's name, username and hash
 * before enabling the controller.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

internal suspend fun enableNearbyWithSession(
    controller: BleExperimentalController,
    session: SavedSession
) {
    controller.setLocalProfile(session.userName, session.username, session.userHash)
    controller.setEnabled(true)
}
