/*
 * After 40 ms, resumes the link's write queue under its lock, but only when no write is in flight.
 */
package ru.bridelio.flowchat.transport.ble

import kotlinx.coroutines.delay

internal suspend fun NearbyBleEngine.pumpSecondaryWriteDelay(link: NearbyBleEngine.OutboundLink) {
    delay(40)
    synchronized(link.writeLock) {
        if (!link.writeInFlight && link.writeQueue.isNotEmpty()) {
            this.pumpSecondaryWriteLocked(link)
        }
    }
}
