/*
 * Orders entries by internetGateway, with null sorting first. Every argument must be a
 * PeerRouteInfo, or the cast throws.
 */
package ru.bridelio.flowchat.transport.ble

import kotlin.comparisons.compareValues

class InternetGatewayComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as NearbyDeliveryManager.PeerRouteInfo).internetGateway,
            (b as NearbyDeliveryManager.PeerRouteInfo).internetGateway,
        )
}
