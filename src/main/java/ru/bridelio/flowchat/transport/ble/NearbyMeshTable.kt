/*
 * Keeps an in-memory picture of the mesh. It holds direct neighbors, routes learned directly or
 * from neighbor gossip, user presence and a bounded set of recently seen message ids used to drop
 * duplicates. Each neighbor update feeds both a one-hop route and a presence entry. Remote hints
 * add routes through the neighbor that sent them, up to five hops. Most reads, such as routeTo,
 * bestInternetGatewayNextHop, snapshot and gossipHints, first call pruneExpired, so entries older
 * than routeTtlMs are dropped on each such read rather than on a timer. The three topology maps
 * are concurrent maps with lowercased keys, while the seen map is a plain LinkedHashMap guarded by
 * seenLock.
 */
package ru.bridelio.flowchat.transport.ble

import java.util.concurrent.ConcurrentHashMap

/** In-memory mesh topology: neighbors, learned routes, user presence and recently seen message ids. */
class NearbyMeshTable(
    private val maxRoutes: Int = 64,
    private val maxSeen: Int = 256,
    private val seenTtlMs: Long = 600_000L,
    private val routeTtlMs: Long = 90_000L
) {
    /**
     * Keyed by the trimmed, lowercased destination, so there is at most one route per destination;
     * trimRoutes caps the count at maxRoutes.
     */
    private val routes = ConcurrentHashMap<String, NearbyRouteEntry>()
    private val neighbors = ConcurrentHashMap<String, NearbyNeighborInfo>()
    /**
     * Keyed by the lowercased userHash, or by the nodeId when the hash is blank.
     */
    private val presence = ConcurrentHashMap<String, NearbyPresenceEntry>()
    /**
     * The access-ordered map (third argument true) evicts the least recently put or read id once
     * size passes maxSeen; with 256, the 257th id pushes one out. The map is not thread-safe, so
     * every access goes through seenLock.
     */
    private val seen = object : LinkedHashMap<String, Long>(maxSeen, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
            size > maxSeen
    }
    private val seenLock = Any()

    /**
     * A neighbor always becomes a one-hop route to itself, with quality 0 when rssi is null.
     * Presence is recorded only for a non-blank user hash.
     */
    fun upsertNeighbor(info: NearbyNeighborInfo) {
        val key = info.nodeId.lowercase()
        neighbors[key] = info
        val route = NearbyRouteEntry(
            destNodeId = info.nodeId,
            nextHopNodeId = info.nodeId,
            hopCount = 1,
            viaInternetGateway = info.internetAvailable,
            quality = info.rssi ?: 0,
            userHash = info.userHash,
            displayName = info.displayName,
            lastSeenMs = info.lastSeenMs
        )
        upsertRoute(route)
        if (info.userHash.isNotBlank()) {
            upsertPresence(
                NearbyPresenceEntry(
                    nodeId = info.nodeId,
                    userHash = info.userHash,
                    displayName = info.displayName,
                    hopCount = 1,
                    internetAvailable = info.internetAvailable,
                    lastSeenMs = info.lastSeenMs
                )
            )
        }
    }

    /**
     * Removes the neighbor, every route that targets it or uses it as next hop, and its presence
     * entries of one hop or less. Presence for users farther away stays until it expires.
     */
    fun removeNeighbor(nodeId: String) {
        val key = nodeId.lowercase()
        neighbors.remove(key)
        routes.entries.removeIf {
            it.value.nextHopNodeId.equals(nodeId, ignoreCase = true) ||
                it.key.equals(key, ignoreCase = true)
        }
        presence.entries.removeIf {
            it.value.nodeId.equals(nodeId, ignoreCase = true) && it.value.hopCount <= 1
        }
    }

    fun upsertRoute(entry: NearbyRouteEntry) {
        val key = entry.destNodeId.trim().lowercase()
        if (key.isEmpty() || entry.hopCount <= 0) return
        val current = routes[key]
        // A new route wins when there is none yet, when it has fewer hops, when it has equal hops
        // and is not older, or when it is an internet gateway route at most one hop longer than a
        // current non-gateway route. Example: a current 2-hop plain route is replaced by a 3-hop
        // gateway route but not by a 4-hop one.
        if (current == null ||
            entry.hopCount < current.hopCount ||
            (entry.hopCount == current.hopCount && entry.lastSeenMs >= current.lastSeenMs) ||
            (entry.viaInternetGateway && !current.viaInternetGateway && entry.hopCount <= current.hopCount + 1)
        ) {
            routes[key] = entry
            trimRoutes()
        }
    }

    /** Merge route hint from a neighbor (gossip). */
    fun ingestRemoteHint(
        fromNeighbor: String,
        destNodeId: String,
        hopsFromNeighbor: Int,
        internetGateway: Boolean,
        userHash: String = "",
        displayName: String = ""
    ) {
        // A hint that names the neighbor itself as destination is dropped, because that one-hop
        // route comes from upsertNeighbor.
        if (destNodeId.isBlank() || fromNeighbor.isBlank()) return
        if (destNodeId.equals(fromNeighbor, ignoreCase = true)) return
        // The total adds the hop to the neighbor. A hint of 4 hops gives 5 and is kept; a hint of
        // 5 gives 6 and is discarded.
        val total = hopsFromNeighbor + 1
        if (total > 5) return
        upsertRoute(
            NearbyRouteEntry(
                destNodeId = destNodeId,
                nextHopNodeId = fromNeighbor,
                hopCount = total,
                viaInternetGateway = internetGateway,
                userHash = userHash,
                displayName = displayName
            )
        )
        if (userHash.isNotBlank()) {
            upsertPresence(
                NearbyPresenceEntry(
                    nodeId = destNodeId,
                    userHash = userHash,
                    displayName = displayName,
                    hopCount = total,
                    internetAvailable = internetGateway
                )
            )
        }
    }

    fun upsertPresence(entry: NearbyPresenceEntry) {
        val key = entry.userHash.trim().lowercase().ifBlank { entry.nodeId.trim().lowercase() }
        if (key.isEmpty()) return
        val previous = presence[key]
        // A report from farther away is ignored unless it is more than 5 s newer. Example: stored
        // at 1 hop with lastSeenMs 10000, a 3-hop report at 14000 is dropped and one at 15001
        // replaces it. Reports with the same or fewer hops always replace.
        if (previous != null &&
            entry.hopCount > previous.hopCount &&
            entry.lastSeenMs <= previous.lastSeenMs + 5_000L
        ) return
        presence[key] = entry
    }

    fun routeTo(destNodeId: String): NearbyRouteEntry? {
        val key = destNodeId.trim().lowercase()
        if (key.isEmpty()) return null
        pruneExpired()
        return routes[key]
    }

    fun routeToUser(userHash: String): NearbyRouteEntry? {
        val needle = userHash.trim()
        if (needle.isEmpty()) return null
        pruneExpired()
        // Presence is searched first. If no route to that node survives, a direct-looking entry is
        // built from the presence data. Otherwise the lookup falls back to any route tagged with
        // the hash.
        val peer = presence.values.find { it.userHash.equals(needle, ignoreCase = true) }
        if (peer != null) {
            return routeTo(peer.nodeId) ?: NearbyRouteEntry(
                destNodeId = peer.nodeId,
                nextHopNodeId = peer.nodeId,
                hopCount = peer.hopCount,
                viaInternetGateway = peer.internetAvailable,
                userHash = peer.userHash,
                displayName = peer.displayName,
                lastSeenMs = peer.lastSeenMs
            )
        }
        return routes.values.find { it.userHash.equals(needle, ignoreCase = true) }
    }

    fun nextHopToward(destNodeId: String): String? = routeTo(destNodeId)?.nextHopNodeId

    fun bestInternetGatewayNextHop(): NearbyRouteEntry? {
        pruneExpired()
        // Link-ready neighbors with internet are preferred, strongest rssi first, with a null rssi
        // ranking last. Without one, the gateway route with the fewest hops wins, and ties go to
        // higher quality.
        neighbors.values
            .filter { it.linkReady && it.internetAvailable }
            .maxByOrNull { it.rssi ?: Int.MIN_VALUE }
            ?.let { n ->
                return NearbyRouteEntry(
                    destNodeId = n.nodeId,
                    nextHopNodeId = n.nodeId,
                    hopCount = 1,
                    viaInternetGateway = true,
                    quality = n.rssi ?: 0,
                    userHash = n.userHash,
                    displayName = n.displayName
                )
            }
        return routes.values
            .filter { it.viaInternetGateway }
            .minWithOrNull(compareBy<NearbyRouteEntry> { it.hopCount }.thenByDescending { it.quality })
    }

    fun presenceForUser(userHash: String): NearbyPresenceEntry? {
        val key = userHash.trim().lowercase()
        if (key.isEmpty()) return null
        // After the direct key lookup, the scan finds presence entries whose hash matches.
        return presence[key] ?: presence.values.find { it.userHash.equals(userHash, ignoreCase = true) }
    }

    fun removePresenceForUser(userHash: String) {
        val key = userHash.trim().lowercase()
        if (key.isEmpty()) return
        // Removes the key, any entry whose hash matches and every route tagged with that hash.
        presence.keys.removeAll { it.equals(key, ignoreCase = true) }
        presence.entries.removeIf { it.value.userHash.equals(userHash, ignoreCase = true) }
        routes.entries.removeIf { it.value.userHash.equals(userHash, ignoreCase = true) }
    }

    /**
     * Returns true only if the id was seen within seenTtlMs. A first sighting returns false and
     * records the time. Blank ids are never stored and never count as duplicates.
     */
    fun rememberOrDuplicate(messageId: String): Boolean {
        val id = messageId.trim()
        if (id.isEmpty()) return false
        val now = System.currentTimeMillis()
        synchronized(seenLock) {
            pruneSeenLocked(now)
            val prev = seen.put(id, now)
            // The put refreshes the timestamp even on a duplicate, so repeated sightings keep
            // extending the window.
            if (prev != null && now - prev < seenTtlMs) return true
        }
        return false
    }

    fun clear() {
        routes.clear()
        neighbors.clear()
        presence.clear()
        synchronized(seenLock) { seen.clear() }
    }

    fun snapshot(
        enabled: Boolean,
        localNodeId: String,
        localUserHash: String,
        localInternet: Boolean
    ): NearbyTopologySnapshot {
        pruneExpired()
        val neighborList = neighbors.values.sortedBy { it.nodeId }
        val routeList = routes.values.sortedBy { it.hopCount }
        // Collects the local node, internet neighbors and gateway route destinations in that
        // order, with duplicates removed.
        val internetNodes = buildList {
            if (localInternet) add(localNodeId)
            addAll(neighborList.filter { it.internetAvailable }.map { it.nodeId })
            addAll(routeList.filter { it.viaInternetGateway }.map { it.destNodeId })
        }.distinct()

        // Edges are undirected pairs from edgePair, and the linked set keeps first-insert order.
        // One-hop routes link to the local node. Longer routes link only the next hop to the
        // destination, not the full path.
        val edgeSet = linkedSetOf<Pair<String, String>>()
        neighborList.forEach { n ->
            edgeSet.add(edgePair(localNodeId, n.nodeId))
        }
        routeList.forEach { r ->
            if (r.hopCount == 1) {
                edgeSet.add(edgePair(localNodeId, r.destNodeId))
            } else {
                edgeSet.add(edgePair(r.nextHopNodeId, r.destNodeId))
            }
        }

        return NearbyTopologySnapshot(
            enabled = enabled,
            localNodeId = localNodeId,
            localUserHash = localUserHash,
            localInternet = localInternet,
            neighbors = neighborList,
            routes = routeList,
            internetGateways = internetNodes,
            onlineUsers = presence.values.sortedBy { it.hopCount },
            edges = edgeSet.toList()
        )
    }

    fun gossipHints(limit: Int = 3): List<NearbyRouteEntry> {
        pruneExpired()
        // Gateway routes come first (true sorts before false when descending), then fewer hops,
        // truncated to limit.
        return routes.values
            .sortedWith(compareByDescending<NearbyRouteEntry> { it.viaInternetGateway }.thenBy { it.hopCount })
            .take(limit)
    }

    private fun edgePair(a: String, b: String): Pair<String, String> {
        val x = a.trim()
        val y = b.trim()
        // Sorting the two trimmed ids makes (a, b) and (b, a) the same pair.
        return if (x <= y) x to y else y to x
    }

    private fun trimRoutes() {
        if (routes.size <= maxRoutes) return
        // Evicts the routes with the oldest lastSeenMs until the count is back to maxRoutes.
        val sorted = routes.values.sortedBy { it.lastSeenMs }
        sorted.take(routes.size - maxRoutes).forEach { routes.remove(it.destNodeId.lowercase()) }
    }

    private fun pruneExpired() {
        val now = System.currentTimeMillis()
        // The same routeTtlMs applies to routes, neighbors and presence.
        routes.entries.removeIf { now - it.value.lastSeenMs > routeTtlMs }
        neighbors.entries.removeIf { now - it.value.lastSeenMs > routeTtlMs }
        presence.entries.removeIf { now - it.value.lastSeenMs > routeTtlMs }
        synchronized(seenLock) { pruneSeenLocked(now) }
    }

    private fun pruneSeenLocked(now: Long) {
        val it = seen.entries.iterator()
        while (it.hasNext()) {
            if (now - it.next().value > seenTtlMs) it.remove()
        }
    }
}
