/*
 * Orders NearbyMeshPeerUi entries by deviceId; any other argument type fails the cast.
 */
package ru.bridelio.flowchat.transport.ble

import kotlin.comparisons.compareValues

class PeerDeviceIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as NearbyMeshPeerUi).deviceId, (b as NearbyMeshPeerUi).deviceId)
}
