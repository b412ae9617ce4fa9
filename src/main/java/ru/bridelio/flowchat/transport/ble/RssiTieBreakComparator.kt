/*
 * Breaks ties of the wrapped comparator by rssi, where a missing rssi counts as Int.MIN_VALUE. For
 * example, null sorts before -60.
 */
package ru.bridelio.flowchat.transport.ble

import kotlin.comparisons.compareValues

class RssiTieBreakComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var c = thenBy.compare(a, b)
        if (c == 0) {
            c = compareValues(
                (a as NearbyDeliveryManager.PeerRouteInfo).rssi ?: Int.MIN_VALUE,
                (b as NearbyDeliveryManager.PeerRouteInfo).rssi ?: Int.MIN_VALUE,
            )
        }
        return c
    }
}
