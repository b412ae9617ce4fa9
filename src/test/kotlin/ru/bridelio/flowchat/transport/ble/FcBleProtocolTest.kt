/*
 * Checks the FC-BLE/1 frame codec in both directions: encode/decode round trips, refusal of
 * damaged or inconsistent frames, size limits, ACK status payloads and the relay TTL rule. One
 * shared `packet` built per test instance is the base every case copies or mutates. `withCrc`
 * rebuilds a valid trailing checksum after a test edits the body, so the decoder has to reject the
 * frame by its magic or length checks rather than by the CRC.
 */
package ru.bridelio.flowchat.transport.ble

import android.app.Application
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** FC-BLE/1 framing: what one side encodes the other decodes, and damaged frames are refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FcBleProtocolTest {
    /**
     * A fixed timestamp keeps equality deterministic, and the Cyrillic text puts multi-byte UTF-8
     * into the payload.
     */
    private val packet = FcBleProtocol.encodeTextMessage("FC-1A2B", "msg-1", "Привет, nearby!", 1_700_000_000_123L)

    @Test
    fun frameRoundTripsEveryField() {
        val decoded = FcBleProtocol.decode(FcBleProtocol.encode(packet))
        assertEquals(packet, decoded)
        assertEquals("Привет, nearby!", String(decoded!!.payload, Charsets.UTF_8))
        assertEquals(FcBleProtocol.TYPE_MESSAGE.toInt(), decoded.packetType)

        // A control frame with empty sender and message ids and an empty payload must still
        // survive the round trip unchanged.
        val control = FcBleProtocol.encodeControl(FcBleProtocol.TYPE_PROFILE_CHUNK, "", "", ByteArray(0), 5L)
        assertEquals(control, FcBleProtocol.decode(FcBleProtocol.encode(control)))
    }

    @Test
    fun damagedFramesAreRejected() {
        val raw = FcBleProtocol.encode(packet)
        // any flipped bit fails the CRC
        for (i in raw.indices) {
            // XOR with 0x10 flips one bit at each byte position in turn, the CRC bytes included,
            // and every single-bit variant must decode to null.
            val bad = raw.copyOf().also { it[i] = (it[i].toInt() xor 0x10).toByte() }
            assertNull("byte $i", FcBleProtocol.decode(bad))
        }
        // Dropping the last byte breaks the frame, and ten zero bytes are refused as well.
        assertNull(FcBleProtocol.decode(raw.copyOf(raw.size - 1)))
        assertNull(FcBleProtocol.decode(ByteArray(10)))
        // wrong magic with a valid CRC
        assertNull(FcBleProtocol.decode(withCrc(raw.copyOf(raw.size - 4).also { it[0] = 0x58 })))
        // a payload length pointing past the body, CRC recomputed
        val body = raw.copyOf(raw.size - 4)
        // The offset assumes the body ends with the payload, preceded by a 2-byte little-endian
        // length. For example, "Привет, nearby!" is 12 + 9 = 21 UTF-8 bytes, so the length field
        // starts 23 bytes before the end of the body.
        val lenAt = body.size - packet.payload.size - 2
        // 0x7FFF (32767) points far past the body, and the CRC is recomputed so that only the
        // length check can reject the frame.
        ByteBuffer.wrap(body, lenAt, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(0x7FFF)
        assertNull(FcBleProtocol.decode(withCrc(body)))
    }

    @Test
    fun sizeLimitsAndAckPayloads() {
        // 80 two-byte letters (160 UTF-8 bytes) encode, and 81 (162 bytes) throw. A raw message
        // payload of 401 bytes also throws.
        assertNotNull(FcBleProtocol.encodeTextMessage("a", "b", "ж".repeat(80)))
        assertTrue(runCatching { FcBleProtocol.encodeTextMessage("a", "b", "ж".repeat(81)) }.isFailure)
        assertTrue(runCatching { FcBleProtocol.encodeMessagePayload("a", "b", ByteArray(401)) }.isFailure)

        assertEquals("DUPLICATE", FcBleProtocol.parseAckStatus(FcBleProtocol.encodeAckPayload("DUPLICATE")))
        assertEquals("DELIVERED", FcBleProtocol.parseAckStatus("""{"s":"DELIVERED","d":"FC-1"}""".toByteArray()))
        // Quote and comma characters are stripped from the status before it is wrapped in
        // {"s":...}.
        assertArrayEquals("""{"s":"x_1"}""".toByteArray(), FcBleProtocol.encodeAckPayload("x\",_1"))
        // A status made only of quotes does not survive as a status, so the round trip falls back
        // to ACK_RECEIVED, and so does truncated JSON.
        assertEquals(FcBleProtocol.ACK_RECEIVED, FcBleProtocol.parseAckStatus(FcBleProtocol.encodeAckPayload("\"\"")))
        assertEquals(FcBleProtocol.ACK_RECEIVED, FcBleProtocol.parseAckStatus("""{"s":"OPEN""".toByteArray()))
    }

    @Test
    fun ttlDropsFramesThatOutliveTheirHops() {
        // Traced: relayCopy adds one hop and removes one TTL. Starting from ttl 4 and hop 0, one
        // copy gives ttl 3 and hop 1, which is kept, and two copies give ttl 2 and hop 2, which is
        // dropped.
        val fresh = packet.copy(ttl = 4, hopCount = 0)
        assertFalse(fresh.shouldDrop())
        assertFalse(fresh.relayCopy().shouldDrop())
        val twice = fresh.relayCopy().relayCopy()
        assertEquals(2, twice.hopCount)
        assertEquals(2, twice.ttl)
        assertTrue(twice.shouldDrop())
        assertTrue(packet.copy(ttl = 0).shouldDrop())
        // A frame with zero TTL is dropped, and relaying it keeps the TTL at 0 rather than going
        // negative.
        assertEquals(0, packet.copy(ttl = 0).relayCopy().ttl)
    }

    private fun withCrc(body: ByteArray): ByteArray {
        // CRC32 over the whole body is appended as 4 little-endian bytes, the trailer layout that
        // decode checks.
        val crc = CRC32().apply { update(body) }
        return body + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc.value.toInt()).array()
    }
}
