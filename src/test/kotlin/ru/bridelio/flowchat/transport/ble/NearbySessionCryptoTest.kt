/*
 * Checks the nearby session layer. Each side builds a HELLO holding its profile and public key and
 * parses the other's. Then each side establishes a session from its own id, the peer's id and the
 * peer's key. `handshake` performs both steps for both sides, in that order. Ciphertext is bound
 * to a message id, and any change to the bytes, the id, the session or the node ids makes decrypt
 * return null. Reset discards the session and the local key.
 */
package ru.bridelio.flowchat.transport.ble

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.crypto.E2ePrimitives

/** Two nearby peers that swapped HELLOs share a session; nobody else can read or alter it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbySessionCryptoTest {
    private val alice = NearbySessionCrypto()
    private val bob = NearbySessionCrypto()

    private fun handshake(a: NearbySessionCrypto, aId: String, b: NearbySessionCrypto, bId: String) {
        // Alice advertises relay and Bob advertises internet, so the capability lists of the two
        // HELLOs differ.
        val helloA = b.parseHelloPayload(a.buildHelloPayload("Alice", "@alice", "hash-a", relayAdvertised = true))!!
        val helloB = a.parseHelloPayload(b.buildHelloPayload("Bob", internetAdvertised = true))!!
        assertTrue(b.establishWithPeer(bId, aId, helloA.publicKey))
        assertTrue(a.establishWithPeer(aId, bId, helloB.publicKey))
    }

    @Test
    fun helloExchangeGivesBothSidesOneSession() {
        val aliceHello = bob.parseHelloPayload(alice.buildHelloPayload("Alice", "@alice", "hash-a"))!!
        assertEquals("Alice", aliceHello.displayName)
        // The username "@alice" is parsed back without its leading @.
        assertEquals("alice", aliceHello.username)
        assertEquals("hash-a", aliceHello.userHash)
        // With no internet flag, INTERNET is absent from Alice's capabilities while RELAY, ACK and
        // ENCRYPTION are present.
        assertTrue(aliceHello.capabilities.containsAll(listOf("MESSAGES", "ACK", "ENCRYPTION", "RELAY")))
        assertFalse("INTERNET" in aliceHello.capabilities)

        handshake(alice, "FC-AAAA", bob, "FC-BBBB")
        val wire = alice.encrypt("m1", "привет".toByteArray())!!
        assertEquals("привет", String(bob.decrypt("m1", wire)!!))
        assertArrayEquals("ok".toByteArray(), alice.decrypt("m2", bob.encrypt("m2", "ok".toByteArray())!!))
        // two encryptions of one text differ (fresh nonce)
        assertFalse(wire.contentEquals(alice.encrypt("m1", "привет".toByteArray())!!))
    }

    @Test
    fun tamperedWrongIdOrForeignSessionsFail() {
        handshake(alice, "FC-AAAA", bob, "FC-BBBB")
        val wire = alice.encrypt("m1", "secret".toByteArray())!!
        // Decrypting under the wrong message id, with the last byte altered, or with only the
        // first 12 bytes all give null.
        assertNull(bob.decrypt("m2", wire))
        assertNull(bob.decrypt("m1", wire.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }))
        assertNull(bob.decrypt("m1", wire.copyOf(12)))

        val eve = NearbySessionCrypto()
        val carol = NearbySessionCrypto()
        handshake(eve, "FC-EEEE", carol, "FC-CCCC")
        // A session between two other peers cannot open Alice's ciphertext.
        assertNull(eve.decrypt("m1", wire))

        // the salt binds both node ids: same keys, different ids, no shared session
        val x = NearbySessionCrypto()
        val y = NearbySessionCrypto()
        x.establishWithPeer("FC-AAAA", "FC-BBBB", y.ensureLocalKey().publicKey)
        // y names itself FC-CCCC where x expects its peer to be FC-BBBB, so the two sides derive
        // different sessions.
        y.establishWithPeer("FC-CCCC", "FC-AAAA", x.ensureLocalKey().publicKey)
        assertNull(y.decrypt("m", x.encrypt("m", "x".toByteArray())!!))
    }

    @Test
    fun resetNeedsAFreshHelloAndBadHellosAreRefused() {
        handshake(alice, "FC-AAAA", bob, "FC-BBBB")
        val oldKey = alice.ensureLocalKey().publicKey
        // After reset the session is not ready, encrypt returns null, and a new local key is
        // generated.
        alice.resetSession()
        assertFalse(alice.isReady())
        assertNull(alice.encrypt("m", "x".toByteArray()))
        assertFalse(oldKey.contentEquals(alice.ensureLocalKey().publicKey))

        // An empty, non-JSON or 16-byte-key HELLO is refused, and a 31-byte peer key cannot
        // establish a session.
        assertNull(bob.parseHelloPayload(ByteArray(0)))
        assertNull(bob.parseHelloPayload("not json".toByteArray()))
        assertNull(bob.parseHelloPayload("""{"k":"${E2ePrimitives.b64(ByteArray(16))}"}""".toByteArray()))
        assertFalse(bob.establishWithPeer("FC-B", "FC-A", ByteArray(31)))
    }
}
