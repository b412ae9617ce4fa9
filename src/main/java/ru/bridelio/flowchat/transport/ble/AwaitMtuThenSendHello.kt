/*
 * Awaits a usable MTU; on failure it only logs, then sends HELLO anyway.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Log

internal suspend fun NearbyBleEngine.awaitMtuThenSendHello() {
    if (!awaitUsableMtu()) {
        Log.w("FlowChatNearby", "central HELLO waiting for MTU")
    }
    sendHello()
}
