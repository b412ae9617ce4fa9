/*
 * Recomputes connected time from ChatCallManager's shared state each second, then clears
 * durationJobActive when the loop exits.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Updates the call duration once a second while the call is connected.
internal suspend fun CoroutineScope.runDurationTicker() {
    while (isActive) {
        delay(1_000)
        // No call state stops the loop.
        val cur = ChatCallManager._state.value ?: break
        if (cur.wasConnected && cur.connectedAtMs > 0L) {
            // E.g. 2,500 ms elapsed gives 2; negative elapsed clamps to 0.
            val sec = ((System.currentTimeMillis() - cur.connectedAtMs) / 1000L).toInt().coerceAtLeast(0)
            if (sec != cur.durationSec) {
                ChatCallManager._state.value = cur.copy(durationSec = sec)
            }
        }
    }
    ChatCallManager.durationJobActive = false
}
