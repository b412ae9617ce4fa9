/*
 * Checks the limits on multi-hop relaying. Relay envelopes clamp their hop and TTL budgets, both
 * on creation and when read from JSON. Three duplicate caches evict by capacity or age and differ
 * in how they treat blank ids. The gateway store refuses to requeue a message once it has been
 * forwarded. The mesh table caps learned routes by hop count and drops them with their neighbor.
 */
package ru.bridelio.flowchat.transport.ble

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Multi-hop relay rules: hop and time budgets, duplicate suppression, route length cap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbyRelayLimitsTest {
    @Test
    fun envelopeStopsAtItsHopAndTimeBudget() {
        // The requested budget of 9 hops is clamped to MAX_HOPS, and the loop then forwards until
        // canForward turns false.
        var env: NearbyRelayEnvelope? = NearbyRelayEnvelope.create("m1", "FC-A", "FC-D", "cGF5bG9hZA==", maxHops = 9)
        assertEquals(NearbyRelayLimits.MAX_HOPS, env!!.maxHops)
        var hops = 0
        while (env!!.canForward()) {
            env = env.nextHop()
            hops++
        }
        assertEquals(NearbyRelayLimits.MAX_HOPS, hops)
        // Once the budget is spent, nextHop returns null instead of another envelope.
        assertNull(env.nextHop())

        // A two-hour TTL is cut to MAX_TTL_MS, and at exactly expiresAtMs the envelope can no
        // longer forward.
        val longTtl = NearbyRelayEnvelope.create("m2", "FC-A", "FC-D", "eA==", ttlMs = 2 * 60 * 60 * 1000L)
        assertTrue(longTtl.expiresAtMs - longTtl.createdAtMs <= NearbyRelayLimits.MAX_TTL_MS)
        assertFalse(longTtl.canForward(longTtl.expiresAtMs))
        // An envelope with an empty payload cannot forward, and a budget of 0 hops is raised to 1.
        assertFalse(longTtl.copy(encryptedPayloadB64 = "").canForward())
        assertEquals(1, NearbyRelayEnvelope.create("m3", "a", "b", "eA==", maxHops = 0).maxHops)
    }

    @Test
    fun envelopeSurvivesTheWireButNotAForgedBudget() {
        val env = NearbyRelayEnvelope.create("m1", "FC-A", "FC-D", "eA==", sourceUserHash = "h")
        // The envelope survives a round trip through JSON text, and an ACK-style copy with an
        // empty payload still parses and keeps relayStatus.
        assertEquals(env, NearbyRelayEnvelope.fromJson(JSONObject(env.toJson().toString())))
        val ack = env.copy(encryptedPayloadB64 = "", relayStatus = "DELIVERED")
        assertEquals("DELIVERED", NearbyRelayEnvelope.fromJson(ack.toJson())!!.relayStatus)

        // A forged budget is read back clamped: maxHops 50 becomes MAX_HOPS, hopCount -3 becomes
        // 0, and an expiry 24 hours ahead is pulled within MAX_TTL_MS of now.
        val forged = env.toJson().put("maxHops", 50).put("hopCount", -3)
            .put("expiresAt", System.currentTimeMillis() + 24 * 3_600_000L)
        val read = NearbyRelayEnvelope.fromJson(forged)!!
        assertEquals(NearbyRelayLimits.MAX_HOPS, read.maxHops)
        assertEquals(0, read.hopCount)
        assertTrue(read.expiresAtMs <= System.currentTimeMillis() + NearbyRelayLimits.MAX_TTL_MS)
        // An object holding only relayId parses to null.
        assertNull(NearbyRelayEnvelope.fromJson(JSONObject().put("relayId", "r")))
    }

    @Test
    fun seenCachesBreakRelayLoops() {
        // Traced with capacity 3: m1:r1 is new and then a duplicate, and m1:r2 is new. A blank id
        // is never reported as a duplicate. After m2, m3 and m4, m1:r2 has been pushed out.
        val table = NearbyMeshTable(maxSeen = 3)
        assertFalse(table.rememberOrDuplicate("m1:r1"))
        assertTrue(table.rememberOrDuplicate("m1:r1"))
        assertFalse(table.rememberOrDuplicate("m1:r2"))
        assertFalse(table.rememberOrDuplicate(" "))
        assertFalse(table.rememberOrDuplicate(" "))
        table.rememberOrDuplicate("m2")
        table.rememberOrDuplicate("m3")
        table.rememberOrDuplicate("m4")
        // capacity 3: the oldest id was evicted and counts as new again
        assertFalse(table.rememberOrDuplicate("m1:r2"))
        // With a TTL of 0, an entry has expired after a 2 ms sleep, so the same id reads as new
        // again.
        val expiring = NearbyMeshTable(seenTtlMs = 0)
        expiring.rememberOrDuplicate("x")
        Thread.sleep(2)
        assertFalse(expiring.rememberOrDuplicate("x"))

        // This cache trims ids, so " a " matches "a", and it reports an empty id as already seen.
        // With capacity 2, adding b and c evicts a.
        val seenCache = NearbyRelaySeenCache(capacity = 2)
        assertFalse(seenCache.seenOrRemember("a"))
        assertTrue(seenCache.seenOrRemember(" a "))
        assertTrue(seenCache.seenOrRemember(""))
        seenCache.seenOrRemember("b")
        seenCache.seenOrRemember("c")
        assertFalse(seenCache.seenOrRemember("a"))

        // The frame store also treats an empty id as a duplicate.
        val frames = FcBleSeenStore(capacity = 2)
        assertFalse(frames.rememberOrDuplicate("p|1"))
        assertTrue(frames.rememberOrDuplicate("p|1"))
        assertTrue(frames.rememberOrDuplicate(""))
    }

    @Test
    fun aGatewayMessageOnceForwardedIsNotQueuedAgain() {
        val store = NearbyGatewayStore(ApplicationProvider.getApplicationContext<Application>())
        val item = NearbyGatewayStore.Item("m1", "src", "dst", "chat", "hi")
        // The first put is accepted; after markForwarded the same item is refused.
        assertTrue(store.put(item))
        store.markForwarded("m1")
        assertTrue(store.alreadyForwarded("m1"))
        assertFalse(store.put(item))
    }

    @Test
    fun gossipedRoutesStopAtFiveHopsAndNeverThroughThemselves() {
        // A hint of 4 hops from neighbor FC-B becomes a 5-hop route, while 5 hops would make 6 and
        // is dropped.
        val table = NearbyMeshTable()
        table.upsertNeighbor(NearbyNeighborInfo(nodeId = "FC-B", linkReady = true))
        table.ingestRemoteHint("FC-B", "FC-E", hopsFromNeighbor = 4, internetGateway = false)
        table.ingestRemoteHint("FC-B", "FC-F", hopsFromNeighbor = 5, internetGateway = false)
        // A hint that routes FC-B through itself is ignored, and the direct route stays at 1 hop.
        // The lookup "fc-b" shows the match is case-insensitive.
        table.ingestRemoteHint("FC-B", "FC-B", hopsFromNeighbor = 3, internetGateway = false)
        assertEquals("FC-B", table.nextHopToward("FC-E"))
        assertEquals(5, table.routeTo("FC-E")!!.hopCount)
        assertNull(table.routeTo("FC-F"))
        assertEquals(1, table.routeTo("fc-b")!!.hopCount)
        // Removing the neighbor also drops the routes learned through it.
        table.removeNeighbor("FC-B")
        assertNull(table.routeTo("FC-E"))
    }
}
