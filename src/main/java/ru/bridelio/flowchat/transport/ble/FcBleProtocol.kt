/*
 * Builds, serializes, parses and ages nearby packets in a binary frame. The builders produce a
 * Packet with the current version, DEFAULT_TTL and hop count 0. encode turns a Packet into a
 * little-endian frame ending in a CRC32. decode reverses that and returns null on malformed input
 * instead of throwing. Acknowledgement bodies are a small JSON-like status written by
 * encodeAckPayload and read by parseAckStatus, and relayCopy and shouldDrop manage hop count and
 * TTL when forwarding.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object FcBleProtocol {
    private const val TAG = "FlowChatNearby"

    const val MAGIC0: Byte = 0x46
    const val MAGIC1: Byte = 0x43
    const val MAGIC2: Byte = 0x42
    const val MAGIC3: Byte = 0x4C

    const val VERSION: Byte = 1

    const val TYPE_DATA: Byte = 0x01
    const val TYPE_MESSAGE: Byte = 0x0C
    const val TYPE_HELLO: Byte = 0x0A
    const val TYPE_HELLO_ACK: Byte = 0x0B
    const val TYPE_MESSAGE_ACK: Byte = 0x0D
    const val TYPE_PING: Byte = 0x0E
    const val TYPE_PONG: Byte = 0x0F
    const val TYPE_RELAY_DATA: Byte = 0x10
    const val TYPE_RELAY: Byte = 0x10
    const val TYPE_RELAY_ACK: Byte = 0x11
    const val TYPE_ROUTE_ADVERTISE: Byte = 0x12
    const val TYPE_PROFILE_META: Byte = 0x13
    const val TYPE_PROFILE_REQUEST: Byte = 0x14
    const val TYPE_PROFILE_CHUNK: Byte = 0x15

    const val PROTOCOL_NAME = "FC-BLE/1"
    const val ACK_RECEIVED = "RECEIVED"
    const val ACK_DUPLICATE = "DUPLICATE"
    const val ACK_FORWARDED = "FORWARDED"
    const val ACK_DELIVERED = "DELIVERED"
    const val CAP_MESSAGES = "MESSAGES"
    const val CAP_ACK = "ACK"
    const val CAP_ENCRYPTION = "ENCRYPTION"
    const val CAP_RELAY = "RELAY"
    const val CAP_INTERNET = "INTERNET"
    val DEFAULT_CAPABILITIES = listOf(CAP_MESSAGES, CAP_ACK, CAP_ENCRYPTION)
    const val DEFAULT_TTL = 1
    const val MAX_WIRE_TTL = 5

    /**
     * Builders enforce these caps with require, so oversize input throws
     * IllegalArgumentException("too_large"); the text cap counts UTF-8 bytes, not characters.
     */
    const val MAX_PAYLOAD_BYTES = 400
    const val MAX_TEXT_BYTES = 160

    /**
     * encode writes the Int header fields as single bytes, so only values 0..255 survive a round
     * trip.
     */
    data class Packet(
        val version: Int,
        val packetType: Int,
        val ttl: Int,
        val hopCount: Int,
        val senderDeviceId: String,
        val messageId: String,
        val timestampMs: Long,
        val payload: ByteArray
    ) {
        /**
         * The payload array is compared and hashed by content here, unlike generated data-class
         * members, so two decodes of the same frame are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Packet) return false
            return version == other.version &&
                packetType == other.packetType &&
                ttl == other.ttl &&
                hopCount == other.hopCount &&
                senderDeviceId == other.senderDeviceId &&
                messageId == other.messageId &&
                timestampMs == other.timestampMs &&
                payload.contentEquals(other.payload)
        }

        override fun hashCode(): Int {
            var result = version
            result = 31 * result + packetType
            result = 31 * result + ttl
            result = 31 * result + hopCount
            result = 31 * result + senderDeviceId.hashCode()
            result = 31 * result + messageId.hashCode()
            result = 31 * result + timestampMs.hashCode()
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    /**
     * Keeps only letters, digits and underscores and falls back to RECEIVED if nothing is left, so
     * "FORWARDED!" becomes {"s":"FORWARDED"}.
     */
    fun encodeAckPayload(status: String): ByteArray {
        val safe = status.filter { it.isLetterOrDigit() || it == '_' }.ifBlank { ACK_RECEIVED }
        return """{"s":"$safe"}""".toByteArray(Charsets.UTF_8)
    }

    /**
     * Finds the "s" key and returns the text between the next two double quotes, defaulting to
     * RECEIVED when anything is missing or blank. For {"s":"DELIVERED"} the key is at 1 and the
     * suffix starts at 4, with quotes at relative 1 and 11, so substring(6, 15) gives DELIVERED.
     */
    fun parseAckStatus(payload: ByteArray): String {
        if (payload.isEmpty()) return ACK_RECEIVED
        val text = runCatching { String(payload, Charsets.UTF_8) }.getOrNull() ?: return ACK_RECEIVED
        val stripped = text.indexOf("\"s\"")
        if (stripped < 0) return ACK_RECEIVED
        val start = text.substring(stripped + 3).indexOf('"')
        if (start < 0) return ACK_RECEIVED
        val end = text.substring(stripped + 3).indexOf('"', start + 1)
        if (end < 0) return ACK_RECEIVED
        return text.substring(stripped + 3 + start + 1, stripped + 3 + end).ifBlank { ACK_RECEIVED }
    }

    fun encodeTextMessage(
        senderEphemeralId: String,
        messageId: String,
        text: String,
        timestampMs: Long = System.currentTimeMillis(),
    ): Packet {
        val payload = text.toByteArray(Charsets.UTF_8)
        require(payload.size <= MAX_TEXT_BYTES) { "too_large" }
        return encodeMessagePayload(senderEphemeralId, messageId, payload, timestampMs)
    }

    fun encodeMessagePayload(
        senderEphemeralId: String,
        messageId: String,
        payload: ByteArray,
        timestampMs: Long = System.currentTimeMillis(),
    ): Packet {
        require(payload.size <= MAX_PAYLOAD_BYTES) { "too_large" }
        return Packet(
            version = VERSION.toInt(),
            packetType = TYPE_MESSAGE.toInt(),
            ttl = DEFAULT_TTL,
            hopCount = 0,
            senderDeviceId = senderEphemeralId,
            messageId = messageId,
            timestampMs = timestampMs,
            payload = payload,
        )
    }

    /**
     * The type is masked to 0..255 to match decode's unsigned read; ids and payload are bounded
     * only by encode's 0xFFFF check.
     */
    fun encodeControl(
        type: Byte,
        senderEphemeralId: String,
        messageId: String,
        payload: ByteArray = ByteArray(0),
        timestampMs: Long = System.currentTimeMillis(),
    ): Packet {
        return Packet(
            version = VERSION.toInt(),
            packetType = type.toInt() and 0xFF,
            ttl = DEFAULT_TTL,
            hopCount = 0,
            senderDeviceId = senderEphemeralId,
            messageId = messageId,
            timestampMs = timestampMs,
            payload = payload,
        )
    }

    fun encode(packet: Packet): ByteArray {
        val senderBytes = packet.senderDeviceId.toByteArray(Charsets.UTF_8)
        val messageBytes = packet.messageId.toByteArray(Charsets.UTF_8)
        require(senderBytes.size <= 0xFFFF && messageBytes.size <= 0xFFFF && packet.payload.size <= 0xFFFF)
        // Frame: magic, header bytes, length-prefixed ids, timestamp, length-prefixed payload, then CRC32 of the body.
        val bodyLen = 4 + 4 + 2 + senderBytes.size + 2 + messageBytes.size + 8 + 2 + packet.payload.size
        // With an 8-byte sender, a 16-byte message id and a 10-byte payload, bodyLen is
        // 4+4+2+8+2+16+8+2+10 = 56 and the buffer is 60 bytes, the last 4 holding the CRC.
        val buf = ByteBuffer.allocate(bodyLen + 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(MAGIC0).put(MAGIC1).put(MAGIC2).put(MAGIC3)
        buf.put(packet.version.toByte())
        buf.put(packet.packetType.toByte())
        buf.put(packet.ttl.toByte())
        buf.put(packet.hopCount.toByte())
        // toShort turns lengths above 32767 negative, but decode masks them with 0xFFFF, so the
        // full 0..65535 range round-trips.
        buf.putShort(senderBytes.size.toShort())
        buf.put(senderBytes)
        buf.putShort(messageBytes.size.toShort())
        buf.put(messageBytes)
        buf.putLong(packet.timestampMs)
        buf.putShort(packet.payload.size.toShort())
        buf.put(packet.payload)
        // The CRC covers every byte except its own four, which matches the range decode checks.
        val body = buf.array().copyOfRange(0, bodyLen)
        val crc = CRC32()
        crc.update(body)
        buf.putInt(crc.value.toInt())
        return buf.array()
    }

    fun decode(raw: ByteArray): Packet? {
        // 26 bytes is the smallest frame: magic, header, three empty length-prefixed fields,
        // timestamp and CRC.
        if (raw.size < 4 + 4 + 2 + 2 + 8 + 2 + 4) return null
        if (raw[0] != MAGIC0 || raw[1] != MAGIC1 || raw[2] != MAGIC2 || raw[3] != MAGIC3) return null
        // The CRC is checked before any field is read, so a corrupted frame never reaches the
        // length checks.
        val expectedCrc = ByteBuffer.wrap(raw, raw.size - 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val crc = CRC32()
        crc.update(raw, 0, raw.size - 4)
        if (crc.value.toInt() != expectedCrc) {
            runCatching { Log.d(TAG, "packet CRC mismatch") }
            return null
        }
        // With length raw.size - 4, remaining() stops at the CRC. Each bounds check below also
        // reserves the next fixed fields: 2 bytes for the message length, then 8 for the timestamp
        // plus 2 for the payload length.
        val buf = ByteBuffer.wrap(raw, 0, raw.size - 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.position(4)
        val version = buf.get().toInt() and 0xFF
        val packetType = buf.get().toInt() and 0xFF
        val ttl = buf.get().toInt() and 0xFF
        val hop = buf.get().toInt() and 0xFF
        val senderLen = buf.short.toInt() and 0xFFFF
        if (buf.remaining() < senderLen + 2) return null
        val senderBytes = ByteArray(senderLen).also { buf.get(it) }
        val msgLen = buf.short.toInt() and 0xFFFF
        if (buf.remaining() < msgLen + 10) return null
        val msgBytes = ByteArray(msgLen).also { buf.get(it) }
        val ts = buf.long
        val payloadLen = buf.short.toInt() and 0xFFFF
        // Bytes between the payload and the CRC are ignored. Version and type are returned as
        // read, without comparison to VERSION or the known types.
        if (buf.remaining() < payloadLen) return null
        val payload = ByteArray(payloadLen).also { buf.get(it) }
        return Packet(
            version = version,
            packetType = packetType,
            ttl = ttl,
            hopCount = hop,
            senderDeviceId = String(senderBytes, Charsets.UTF_8),
            messageId = String(msgBytes, Charsets.UTF_8),
            timestampMs = ts,
            payload = payload,
        )
    }

    /**
     * True for TYPE_DATA and for every value from TYPE_HELLO through TYPE_PROFILE_CHUNK, which
     * includes the message, ack, ping, relay, route and profile types.
     */
    fun isNearbyControlType(type: Int): Boolean =
        type == TYPE_DATA.toInt() ||
            type in TYPE_HELLO.toInt()..TYPE_PROFILE_CHUNK.toInt()

}

/**
 * A fresh packet with ttl 1 and hop 0 is kept. After one relayCopy it has ttl 0 and hop 1 and is
 * dropped.
 */
fun FcBleProtocol.Packet.shouldDrop(): Boolean {
    if (ttl <= 0) {
        runCatching { Log.d("FlowChatNearby", "TTL expired") }
        return true
    }
    if (hopCount >= ttl) {
        runCatching { Log.d("FlowChatNearby", "TTL expired") }
        return true
    }
    return false
}

/**
 * Both counters move on each relay: from ttl 3 and hop 0, one copy gives 2 and 1, which passes
 * shouldDrop, and a second gives 1 and 2, which is dropped. TTL is floored at 0.
 */
fun FcBleProtocol.Packet.relayCopy(): FcBleProtocol.Packet =
    copy(
        hopCount = hopCount + 1,
        ttl = (ttl - 1).coerceAtLeast(0),
    )
