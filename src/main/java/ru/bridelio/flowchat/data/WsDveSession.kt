/*
 * Runs one DVeProto connection's encryption. fromServerHello answers a server hello with an
 * ephemeral X25519 key, derives separate client-to-server and server-to-client AES-256 keys
 * through HKDF-SHA256, picks a wire version and returns a session plus the acknowledgement JSON.
 * The session then seals outgoing messages with the c2s key and opens incoming ones with the s2c
 * key. Under 1.0 these are base64 JSON envelopes; under the other versions they are binary frames
 * whose header layout and authenticated data depend on the version byte. Sends share a lock that
 * guards the nonce counter and packet sequence, while each thread holds its own Cipher objects.
 * The companion also packs and unpacks the big-endian file-transfer payloads carried inside binary
 * frames.
 */
package ru.bridelio.flowchat.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-connection DVeProto AES-256-GCM session (wire v1.0 JSON text, v1.1–1.5 binary).
 */
class WsDveSession private constructor(
    private val c2sKey: ByteArray,
    private val s2cKey: ByteArray,
    val wireVersion: String,
    val caps: Int,
) {
    /**
     * c2sSecret seals every outgoing frame and s2cSecret opens every incoming one, so the two
     * directions never share a key.
     */
    private val c2sSecret = SecretKeySpec(c2sKey, "AES")
    private val s2cSecret = SecretKeySpec(s2cKey, "AES")
    /**
     * A Cipher keeps state between init and doFinal, so each thread gets its own encrypt and
     * decrypt instance. Every call reinitialises that instance with a fresh nonce.
     */
    private val encryptCipher = ThreadLocal.withInitial { Cipher.getInstance("AES/GCM/NoPadding") }
    private val decryptCipher = ThreadLocal.withInitial { Cipher.getInstance("AES/GCM/NoPadding") }
    /**
     * This counter backs the 1.3+ nonces. It is pre-incremented under sendLock, so the first nonce
     * carries 1 and each later one is one higher.
     */
    private var sendCounter = 0L
    /**
     * Random 4 bytes, fixed for the session's life, copied into the first four bytes of every
     * counter nonce.
     */
    private val sendPrefix = ByteArray(4).also { SecureRandom().nextBytes(it) }
    /**
     * Packet sequence written into 1.4-format headers and authenticated data. It is incremented
     * before use, so the first frame sent carries 1.
     */
    private var pktSeqSend = 0
    /**
     * encryptBin holds this lock while it advances sendCounter and pktSeqSend and builds the
     * frame, so concurrent senders never obtain the same nonce or sequence.
     */
    private val sendLock = Any()

    /**
     * Every version except 1.0 uses binary frames. Version 1.0 uses the base64 JSON envelope of
     * encryptJsonText and decrypt.
     */
    val isBinary: Boolean get() = wireVersion != WIRE_V10

    /**
     * Wire 1.5 shares the 1.4 frame format: both write BIN_VERSION_14 headers.
     */
    private val isV14: Boolean get() = wireVersion == WIRE_V14 || wireVersion == WIRE_V15

    private val isV13: Boolean get() = wireVersion == WIRE_V13

    /**
     * True for 1.2 through 1.5, whose headers carry a 16-bit stream id; 1.1 frames have none.
     */
    private val isMux: Boolean get() = wireVersion == WIRE_V12 || isV13 || isV14

    /**
     * Returns a ByteArray for binary wires and a String for 1.0, so the caller must choose how to
     * send by the result's type or by isBinary. Binary JSON always goes out as PTYPE_APP_JSON on
     * stream 0.
     */
    fun encrypt(plain: JSONObject): Any {
        val json = plain.toString()
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        if (isBinary) {
            return encryptBin(PTYPE_APP_JSON, jsonBytes)
        }
        return encryptJsonText(plain)
    }

    /**
     * Builds the 1.0 envelope with a random 12-byte IV per call, the c2s key and no authenticated
     * data. The IV goes under n and the ciphertext with its tag under c, both base64. It takes no
     * lock because it touches neither shared counter.
     */
    fun encryptJsonText(plain: JSONObject): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = encryptCipher.get()!!
        cipher.init(Cipher.ENCRYPT_MODE, c2sSecret, GCMParameterSpec(128, iv))
        val plainBytes = plain.toString().toByteArray(Charsets.UTF_8)
        val ct = cipher.doFinal(plainBytes)
        return JSONObject()
            .put("type", "dve")
            .put("proto", PROTO_NAME)
            .put("v", 1)
            .put("n", FlowChatJdkCompat.encodeBase64(iv))
            .put("c", FlowChatJdkCompat.encodeBase64(ct))
            .toString()
    }

    /**
     * Opens a 1.0 envelope from the server. Only the type and proto fields are checked, and v is
     * not read. Then n is taken as the 12-byte nonce and c as the ciphertext with its 16-byte tag.
     * In the JCA path a tag mismatch makes doFinal throw.
     */
    fun decrypt(raw: String): JSONObject {
        val o = JSONObject(raw.trim())
        if (o.optString("type") != "dve" || o.optString("proto") != PROTO_NAME) {
            throw ApiException("dve_frame", "Некорректный кадр DVeProto", 0)
        }
        val nonce = FlowChatJdkCompat.decodeBase64(o.getString("n"))
        val ct = FlowChatJdkCompat.decodeBase64(o.getString("c"))
        // The native decryptor is tried first. When it returns null, the same key and nonce go
        // through this thread's JCA cipher.
        val pt = NativeChatCrypto.decryptAesGcm(ct, s2cKey, nonce) ?: run {
            val cipher = decryptCipher.get()!!
            cipher.init(Cipher.DECRYPT_MODE, s2cSecret, GCMParameterSpec(128, nonce))
            cipher.doFinal(ct)
        }
        return JSONObject(String(pt, Charsets.UTF_8))
    }

    /**
     * Builds one binary frame for the negotiated version. The stream id is cut to 16 bits first
     * because only two header bytes hold it; for example, 0x12345 becomes 0x2345. The whole build
     * runs under sendLock, so the counter nonce, the packet sequence and the frame bytes are
     * produced together.
     */
    fun encryptBin(ptype: Int, plaintext: ByteArray, streamId: Int = 0): ByteArray {
        val sid = streamId and 0xFFFF
        return synchronized(sendLock) {
            when {
                // 1.4/1.5 layout, 20 bytes: version, ptype, stream id (2), packet sequence (4,
                // big-endian), nonce (12), then ciphertext plus tag. The first eight of those
                // bytes are also the authenticated data, so a changed type, stream or sequence
                // fails the tag check.
                isV14 -> {
                    pktSeqSend++
                    val nonce = nextNonceLocked()
                    val aad = aad14(ptype, sid, pktSeqSend)
                    val enc = seal(c2sSecret, nonce, plaintext, aad)
                    ByteArray(HEADER_LEN_14 + enc.size).also { out ->
                        out[0] = BIN_VERSION_14.toByte()
                        out[1] = ptype.toByte()
                        out[2] = (sid shr 8).toByte()
                        out[3] = sid.toByte()
                        putIntBe(out, 4, pktSeqSend)
                        System.arraycopy(nonce, 0, out, 8, 12)
                        System.arraycopy(enc, 0, out, HEADER_LEN_14, enc.size)
                    }
                }
                // 1.3 layout, 16 bytes: version, ptype, stream id (2), counter nonce (12). The
                // first four header bytes are authenticated.
                isV13 -> {
                    val nonce = nextNonceLocked()
                    val aad = byteArrayOf(BIN_VERSION_13.toByte(), ptype.toByte(), (sid shr 8).toByte(), sid.toByte())
                    val enc = seal(c2sSecret, nonce, plaintext, aad)
                    ByteArray(HEADER_LEN_13 + enc.size).also { out ->
                        out[0] = BIN_VERSION_13.toByte()
                        out[1] = ptype.toByte()
                        out[2] = (sid shr 8).toByte()
                        out[3] = sid.toByte()
                        System.arraycopy(nonce, 0, out, 4, 12)
                        System.arraycopy(enc, 0, out, HEADER_LEN_13, enc.size)
                    }
                }
                else -> {
                    // 1.1 and 1.2 use a random nonce per frame and no authenticated data, so their
                    // header bytes are not covered by the tag.
                    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
                    val enc = seal(c2sSecret, nonce, plaintext, null)
                    if (isMux) {
                        // 1.2 layout, 16 bytes: version, ptype, stream id (2), nonce (12).
                        ByteArray(HEADER_LEN_12 + enc.size).also { out ->
                            out[0] = BIN_VERSION_12.toByte()
                            out[1] = ptype.toByte()
                            out[2] = (sid shr 8).toByte()
                            out[3] = sid.toByte()
                            System.arraycopy(nonce, 0, out, 4, 12)
                            System.arraycopy(enc, 0, out, HEADER_LEN_12, enc.size)
                        }
                    } else {
                        // 1.1 layout, 14 bytes: version, ptype, nonce (12). The stream id argument
                        // is dropped.
                        ByteArray(HEADER_LEN_11 + enc.size).also { out ->
                            out[0] = BIN_VERSION_11.toByte()
                            out[1] = ptype.toByte()
                            System.arraycopy(nonce, 0, out, 2, 12)
                            System.arraycopy(enc, 0, out, HEADER_LEN_11, enc.size)
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds an opened frame's plaintext, its type and the stream id from its header (0 for 1.1
     * frames). As with the other data classes here that hold ByteArray fields, equals and hashCode
     * compare those arrays by reference.
     */
    data class DecodedFrame(val ptype: Int, val plaintext: ByteArray, val streamId: Int)

    /**
     * Lets decryptAppJsonBinary hand back a frame that was decrypted but holds neither JSON nor
     * text, such as a file chunk or a ping, so the caller need not decrypt it again.
     */
    class BinaryNonAppException(val frame: DecodedFrame) : Exception("non-app ptype ${frame.ptype}")

    /**
     * Produced by fromServerHello: the ready session, the acknowledgement JSON to send, and our
     * base64 X25519 public key.
     */
    data class HandshakeResult(
        val session: WsDveSession,
        val clientAckJson: String,
        val clientPkB64: String = "",
    )

    /**
     * Decoded FILE_ACK payload: status is the unsigned byte at offset 16 and lastOk the big-endian
     * int at offset 17.
     */
    data class FileAck(val transferId: ByteArray, val status: Int, val lastOk: Int)

    /**
     * Decoded FILE_BEGIN payload. sha256 is null unless the SHA flag is set and 32 bytes follow
     * the mime string.
     */
    data class FileBegin(
        val transferId: ByteArray,
        val fileSize: Long,
        val chunkSize: Int,
        val totalChunks: Int,
        val flags: Int,
        val name: String,
        val mime: String,
        val sha256: ByteArray?,
    )

    data class FileChunk(val transferId: ByteArray, val chunkIndex: Int, val data: ByteArray)

    data class FileEnd(val transferId: ByteArray, val sha256: ByteArray)

    /**
     * Opens a binary frame that is expected to hold JSON. PTYPE_APP_JSON and PTYPE_TEXT are both
     * parsed as UTF-8 JSON, and any other type is thrown back inside BinaryNonAppException.
     * Plaintext over MAX_JSON_BYTES (2 MiB) is refused before parsing.
     */
    fun decryptAppJsonBinary(raw: ByteArray): JSONObject {
        val frame = openBin(raw)
        if (frame.ptype != PTYPE_APP_JSON && frame.ptype != PTYPE_TEXT) {
            throw BinaryNonAppException(frame)
        }
        if (frame.plaintext.size > MAX_JSON_BYTES) {
            throw ApiException("dve_bin", "json too large", 0)
        }
        return JSONObject(String(frame.plaintext, Charsets.UTF_8))
    }

    /**
     * Decodes by the version byte in the frame itself, not by wireVersion, so a session accepts
     * any of the four layouts. The limit 30 equals a 1.1 header (14) plus the 16-byte GCM tag.
     * Frames shorter than that or larger than MAX_FRAME_BYTES are rejected before any copying.
     */
    private fun openBin(raw: ByteArray): DecodedFrame {
        if (raw.size < 30) throw ApiException("dve_bin", "frame too short", 0)
        if (raw.size > MAX_FRAME_BYTES) throw ApiException("dve_bin", "frame too large", 0)
        // Bytes are masked to 0..255 so that versions and types compare as unsigned values.
        val ver = raw[0].toInt() and 0xFF
        val ptype = raw[1].toInt() and 0xFF
        // Unknown ptypes are not rejected; the frame is still decrypted
        KNOWN_PTYPES.contains(ptype)
        return when (ver) {
            BIN_VERSION_11 -> {
                val nonce = raw.copyOfRange(2, 14)
                val ct = raw.copyOfRange(HEADER_LEN_11, raw.size)
                DecodedFrame(ptype, open(s2cSecret, nonce, ct, null), 0)
            }
            BIN_VERSION_12 -> {
                // Reads the stream id big-endian from bytes 2 and 3, matching what encryptBin
                // writes.
                val streamId = ((raw[2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
                val nonce = raw.copyOfRange(4, 16)
                val ct = raw.copyOfRange(HEADER_LEN_12, raw.size)
                DecodedFrame(ptype, open(s2cSecret, nonce, ct, null), streamId)
            }
            BIN_VERSION_13 -> {
                val streamId = ((raw[2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
                val nonce = raw.copyOfRange(4, 16)
                val ct = raw.copyOfRange(HEADER_LEN_13, raw.size)
                // The authenticated data is rebuilt from the received header bytes, the same four
                // bytes that encryptBin authenticates.
                val aad = byteArrayOf(BIN_VERSION_13.toByte(), ptype.toByte(), raw[2], raw[3])
                DecodedFrame(ptype, open(s2cSecret, nonce, ct, aad), streamId)
            }
            BIN_VERSION_14 -> {
                val streamId = ((raw[2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
                val nonce = raw.copyOfRange(8, 20)
                val ct = raw.copyOfRange(HEADER_LEN_14, raw.size)
                // The sequence is taken from the header and bound into the authenticated data.
                // This method does not compare it with earlier frames.
                val seq = ByteBuffer.wrap(raw, 4, 4).order(ByteOrder.BIG_ENDIAN).int
                val aad = aad14(ptype, streamId, seq)
                DecodedFrame(ptype, open(s2cSecret, nonce, ct, aad), streamId)
            }
            else -> throw ApiException("dve_bin", "unsupported ver $ver", 0)
        }
    }

    /**
     * GCM encryption with a 128-bit tag. doFinal returns the ciphertext with the 16-byte tag
     * appended, so the output is the plaintext length plus 16. Any authenticated data must be set
     * before doFinal.
     */
    private fun seal(key: SecretKeySpec, nonce: ByteArray, pt: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = encryptCipher.get()!!
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        if (aad != null) cipher.updateAAD(aad)
        return cipher.doFinal(pt)
    }

    /**
     * Reverses seal. Only frames without authenticated data try the native decryptor, whose call
     * here passes no AAD. Otherwise, or when it returns null, the JCA cipher checks the tag and
     * doFinal throws on a mismatch.
     */
    private fun open(key: SecretKeySpec, nonce: ByteArray, ct: ByteArray, aad: ByteArray?): ByteArray {
        if (aad == null) {
            NativeChatCrypto.decryptAesGcm(ct, key.encoded, nonce)?.let { return it }
        }
        val cipher = decryptCipher.get()!!
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
        if (aad != null) cipher.updateAAD(aad)
        return cipher.doFinal(ct)
    }

    /**
     * Must be called under sendLock. The nonce is the 4-byte sendPrefix followed by the 8-byte
     * big-endian counter; for example, the third call gives the prefix followed by 00 00 00 00 00
     * 00 00 03.
     */
    private fun nextNonceLocked(): ByteArray {
        sendCounter++
        val nonce = ByteArray(12)
        System.arraycopy(sendPrefix, 0, nonce, 0, 4)
        ByteBuffer.wrap(nonce, 4, 8).order(ByteOrder.BIG_ENDIAN).putLong(sendCounter)
        return nonce
    }

    companion object {
        const val PROTO_NAME = "DVeProto"
        const val WIRE_V10 = "1.0"
        const val WIRE_V11 = "1.1"
        const val WIRE_V12 = "1.2"
        const val WIRE_V13 = "1.3"
        const val WIRE_V14 = "1.4"
        const val WIRE_V15 = "1.5"

        const val BIN_VERSION_11 = 0x11
        const val BIN_VERSION_12 = 0x12
        const val BIN_VERSION_13 = 0x13
        const val BIN_VERSION_14 = 0x14
        const val HEADER_LEN_11 = 14
        const val HEADER_LEN_12 = 16
        const val HEADER_LEN_13 = 16
        const val HEADER_LEN_14 = 20
        /**
         * Upper bound on a whole incoming binary frame (8 MiB), checked in openBin.
         */
        const val MAX_FRAME_BYTES = 8 * 1024 * 1024
        /**
         * Upper bound on the decrypted JSON of one binary frame (2 MiB).
         */
        const val MAX_JSON_BYTES = 2 * 1024 * 1024

        const val PTYPE_APP_JSON = 0x01
        const val PTYPE_TEXT = 0x03
        const val PTYPE_FILE_BEGIN = 0x10
        const val PTYPE_FILE_CHUNK = 0x11
        const val PTYPE_FILE_END = 0x12
        const val PTYPE_FILE_ABORT = 0x13
        const val PTYPE_FILE_ACK = 0x14
        const val PTYPE_FILE_RESUME = 0x15
        const val PTYPE_PING = 0x30
        const val PTYPE_PONG = 0x31
        const val PTYPE_CLOSE = 0x32
        const val PTYPE_WINDOW_UPDATE = 0x33
        const val PTYPE_SESSION_TICKET = 0x37
        const val PTYPE_CAPS = 0x38

        const val FILE_FLAG_SHA256 = 0x01
        const val FILE_FLAG_PHOTO = 0x02
        const val STREAM_FILES = 3
        const val DEFAULT_CHUNK_SIZE = 256 * 1024
        /**
         * Caps used when the hello has none, or when its value masked with 0x083F is zero.
         */
        const val DEFAULT_CAPS_14 = 0x083F

        const val ACK_OK = 0
        const val ACK_NEED_RESUME = 1
        const val ACK_COMPLETE = 2
        const val ACK_ERROR = 3

        private val KNOWN_PTYPES = setOf(
            PTYPE_APP_JSON, PTYPE_TEXT, PTYPE_FILE_BEGIN, PTYPE_FILE_CHUNK, PTYPE_FILE_END,
            PTYPE_FILE_ABORT, PTYPE_FILE_ACK, PTYPE_FILE_RESUME, PTYPE_PING, PTYPE_PONG,
            PTYPE_CLOSE, PTYPE_WINDOW_UPDATE, PTYPE_SESSION_TICKET, PTYPE_CAPS,
        )

        /**
         * Client side of the handshake. The offer list comes from the hello and is treated as
         * [1.0] when absent or empty; pickWire then chooses the version. A fresh X25519 key pair
         * agrees a 32-byte secret with server_pk, and HKDF-SHA256 derives the two 32-byte
         * direction keys from it under different info labels. A missing server_pk makes getString
         * throw.
         */
        fun fromServerHello(hello: JSONObject, prefer: String = WIRE_V15): HandshakeResult {
            if (hello.optString("type") != "dve_hello" || hello.optString("proto") != PROTO_NAME) {
                throw ApiException("dve_hello", "ожидался dve_hello", 0)
            }
            val offer = mutableListOf<String>()
            val offerArr = hello.optJSONArray("offer") ?: JSONArray()
            for (i in 0 until offerArr.length()) {
                offer.add(offerArr.optString(i))
            }
            if (offer.isEmpty()) offer.add(WIRE_V10)
            val wire = pickWire(offer, prefer)
            val peer = FlowChatJdkCompat.decodeBase64(hello.getString("server_pk"))
            // The private key is created per call and never leaves this method, so every session
            // gets new keys.
            val ourPriv = X25519PrivateKeyParameters(SecureRandom())
            val ourPub = ourPriv.generatePublicKey()
            val agreement = X25519Agreement()
            agreement.init(ourPriv)
            val shared = ByteArray(32)
            agreement.calculateAgreement(X25519PublicKeyParameters(peer), shared, 0)
            val c2s = hkdfSha256(shared, "${PROTO_NAME}-v1/c2s".toByteArray(Charsets.UTF_8), 32)
            val s2c = hkdfSha256(shared, "${PROTO_NAME}-v1/s2c".toByteArray(Charsets.UTF_8), 32)
            // Caps apply only to 1.4 and 1.5; other versions get 0. For example, server caps
            // 0x0400 mask to 0 and fall back to DEFAULT_CAPS_14, while server caps 0x0003 stay
            // 0x0003.
            val caps = if (wire == WIRE_V14 || wire == WIRE_V15) {
                hello.optInt("caps", DEFAULT_CAPS_14) and 0x083F
            } else 0
            val session = WsDveSession(
                c2s, s2c, wire,
                when {
                    wire == WIRE_V14 || wire == WIRE_V15 ->
                        if (caps != 0) caps else DEFAULT_CAPS_14
                    else -> caps
                },
            )
            val pkB64 = FlowChatJdkCompat.encodeBase64(ourPub.encoded)
            val ack = JSONObject()
                .put("type", "dve_client_ack")
                .put("proto", PROTO_NAME)
                .put("v", 1)
                .put("client_pk", pkB64)
            // select is sent whenever the wire is not 1.0 or the hello carried an offer key, even
            // an empty one. A hello without an offer that yields 1.0 gets an ack with no select.
            // For a 1.4 or 1.5 wire, select names 1.5 whenever the offer lists 1.5.
            if (wire != WIRE_V10 || hello.has("offer")) {
                ack.put("select", if ((wire == WIRE_V14 || wire == WIRE_V15) && (offer.contains(WIRE_V15) || offer.contains(WIRE_V15))) WIRE_V15 else wire)
            }
            // Echoes the caps stored in the session, that is, after masking and fallback.
            if (wire == WIRE_V14 || wire == WIRE_V15) {
                ack.put("caps", session.caps)
            }
            return HandshakeResult(session, ack.toString(), pkB64)
        }

        /**
         * Returns prefer when the server offered it. Otherwise it returns the newest known version
         * offered, or 1.0 if none match. For example, offer [1.2, 1.3] with prefer 1.5 gives 1.3,
         * and offer [2.0] gives 1.0.
         */
        fun pickWire(offer: List<String>, prefer: String): String {
            if (offer.contains(prefer)) {
                return if (prefer == WIRE_V15) WIRE_V15 else prefer
            }
            for (w in listOf(WIRE_V15, WIRE_V14, WIRE_V13, WIRE_V12, WIRE_V11, WIRE_V10)) {
                if (offer.contains(w)) return w
            }
            return WIRE_V10
        }

        /**
         * Lowercase hex with two digits per byte; a 16-byte transfer id gives 32 characters.
         */
        fun tidHex(id: ByteArray): String = id.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        /**
         * HKDF in two steps. Extract is an HMAC keyed by the fixed salt over the input key
         * material; expand then stretches the result with info to length bytes.
         */
        private fun hkdfSha256(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
            val zeroSalt = ByteArray(32)
            val prk = hmacSha256(zeroSalt, ikm)
            return hkdfExpand(prk, info, length)
        }

        /**
         * Expand step: n = ceil(length / 32) blocks, where T(i) = HMAC(prk, T(i-1) || info || i)
         * and T(0) is empty. The blocks are concatenated and cut to length. For length 32, n = 1
         * and the key is exactly T(1); for 40 it would be T(1) plus the first 8 bytes of T(2).
         */
        private fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
            val hashLen = 32
            val n = (length + hashLen - 1) / hashLen
            val okm = ByteArray(length)
            var t = ByteArray(0)
            var offset = 0
            for (i in 1..n) {
                val input = ByteArray(t.size + info.size + 1)
                System.arraycopy(t, 0, input, 0, t.size)
                System.arraycopy(info, 0, input, t.size, info.size)
                input[input.size - 1] = i.toByte()
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(prk, "HmacSHA256"))
                t = mac.doFinal(input)
                val take = minOf(hashLen, length - offset)
                System.arraycopy(t, 0, okm, offset, take)
                offset += take
            }
            return okm
        }

        private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            val keyBytes = if (key.isEmpty()) ByteArray(0) else key
            mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
            return mac.doFinal(data)
        }

        /**
         * Writes value as four big-endian bytes starting at offset.
         */
        private fun putIntBe(out: ByteArray, offset: Int, value: Int) {
            out[offset] = (value ushr 24).toByte()
            out[offset + 1] = (value ushr 16).toByte()
            out[offset + 2] = (value ushr 8).toByte()
            out[offset + 3] = value.toByte()
        }

        /**
         * Fills from the last byte backward, so offset ends up holding the most significant byte.
         */
        private fun putLongBe(out: ByteArray, offset: Int, value: Long) {
            var v = value
            for (i in 7 downTo 0) {
                out[offset + i] = (v and 0xFF).toByte()
                v = v ushr 8
            }
        }

        /**
         * Only the low 16 bits of value are written.
         */
        private fun putShortBe(out: ByteArray, offset: Int, value: Int) {
            out[offset] = (value shr 8).toByte()
            out[offset + 1] = value.toByte()
        }

        /**
         * Authenticated data for 1.4/1.5 frames: the same eight bytes as the header's version,
         * ptype, stream id and packet sequence, so sender and receiver build identical bytes.
         */
        private fun aad14(ptype: Int, streamId: Int, pktSeq: Int): ByteArray =
            ByteArray(8).also { a ->
                a[0] = BIN_VERSION_14.toByte()
                a[1] = ptype.toByte()
                a[2] = (streamId shr 8).toByte()
                a[3] = streamId.toByte()
                putIntBe(a, 4, pktSeq)
            }

        /**
         * FILE_BEGIN payload: transferId (16), fileSize (8), chunkSize (4), totalChunks (4), flags
         * (1), name length (2), name, mime length (2), mime, then the 32-byte hash when given.
         * Lengths are UTF-8 byte counts, not character counts. For example, name a.txt, mime
         * text/plain and a hash give 37 + 5 + 10 + 32 = 84 bytes.
         */
        fun packFileBegin(
            transferId: ByteArray,
            fileSize: Long,
            chunkSize: Int,
            totalChunks: Int,
            name: String,
            mime: String,
            sha256: ByteArray?,
            flagsExtra: Int = 0,
        ): ByteArray {
            require(transferId.size == 16)
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            val mimeBytes = mime.toByteArray(Charsets.UTF_8)
            // Only the low 8 bits of flagsExtra survive. FILE_FLAG_SHA256 is added whenever a hash
            // is passed, which lets readers tell whether the trailing 32 bytes exist.
            var flags = flagsExtra and 0xFF
            if (sha256 != null) flags = flags or FILE_FLAG_SHA256
            val shaLen = if (sha256 != null) 32 else 0
            val total = 16 + 8 + 4 + 4 + 1 + 2 + nameBytes.size + 2 + mimeBytes.size + shaLen
            val out = ByteArray(total)
            var o = 0
            System.arraycopy(transferId, 0, out, o, 16); o += 16
            putLongBe(out, o, fileSize); o += 8
            putIntBe(out, o, chunkSize); o += 4
            putIntBe(out, o, totalChunks); o += 4
            out[o++] = flags.toByte()
            putShortBe(out, o, nameBytes.size); o += 2
            System.arraycopy(nameBytes, 0, out, o, nameBytes.size); o += nameBytes.size
            putShortBe(out, o, mimeBytes.size); o += 2
            System.arraycopy(mimeBytes, 0, out, o, mimeBytes.size); o += mimeBytes.size
            if (sha256 != null) {
                require(sha256.size == 32)
                System.arraycopy(sha256, 0, out, o, 32)
            }
            return out
        }

        /**
         * FILE_CHUNK payload: transferId (16), chunk index (4, big-endian), then the raw chunk
         * bytes.
         */
        fun packFileChunk(transferId: ByteArray, chunkIndex: Int, data: ByteArray): ByteArray {
            val out = ByteArray(16 + 4 + data.size)
            System.arraycopy(transferId, 0, out, 0, 16)
            putIntBe(out, 16, chunkIndex)
            System.arraycopy(data, 0, out, 20, data.size)
            return out
        }

        /**
         * FILE_END payload: the 16-byte id followed by the 32-byte hash, 48 bytes in total.
         */
        fun packFileEnd(transferId: ByteArray, sha256: ByteArray): ByteArray {
            val out = ByteArray(16 + 32)
            System.arraycopy(transferId, 0, out, 0, 16)
            System.arraycopy(sha256, 0, out, 16, 32)
            return out
        }

        /**
         * FILE_RESUME payload, 20 bytes: the 16-byte id and the big-endian chunk index to restart
         * from.
         */
        fun packFileResume(transferId: ByteArray, fromChunk: Int): ByteArray {
            val out = ByteArray(16 + 4)
            System.arraycopy(transferId, 0, out, 0, 16)
            putIntBe(out, 16, fromChunk)
            return out
        }

        /**
         * FILE_ACK payload, 21 bytes: id, status as one byte, then lastOk big-endian.
         * unpackFileAck reads the same layout.
         */
        fun packFileAck(transferId: ByteArray, status: Int, lastOk: Int): ByteArray {
            require(transferId.size == 16)
            val out = ByteArray(16 + 1 + 4)
            System.arraycopy(transferId, 0, out, 0, 16)
            out[16] = (status and 0xFF).toByte()
            putIntBe(out, 17, lastOk)
            return out
        }

        /**
         * FILE_ABORT payload, 17 bytes: the id plus one reason byte holding the low 8 bits of
         * reason.
         */
        fun packFileAbort(transferId: ByteArray, reason: Int = 0): ByteArray {
            require(transferId.size == 16)
            return transferId + byteArrayOf((reason and 0xFF).toByte())
        }

        /**
         * Reads the first 21 bytes and ignores anything after them; status comes back as 0..255.
         */
        fun unpackFileAck(pt: ByteArray): FileAck {
            require(pt.size >= 21)
            return FileAck(
                pt.copyOfRange(0, 16),
                pt[16].toInt() and 0xFF,
                ByteBuffer.wrap(pt, 17, 4).order(ByteOrder.BIG_ENDIAN).int,
            )
        }

        /**
         * Inverse of packFileBegin. The size check covers the fixed fields up to the name length;
         * name and mime are then read at the lengths given in the payload.
         */
        fun unpackFileBegin(pt: ByteArray): FileBegin {
            require(pt.size >= 16 + 8 + 4 + 4 + 1 + 2)
            var o = 0
            val transferId = pt.copyOfRange(o, o + 16); o += 16
            val fileSize = ByteBuffer.wrap(pt, o, 8).order(ByteOrder.BIG_ENDIAN).long; o += 8
            val chunkSize = ByteBuffer.wrap(pt, o, 4).order(ByteOrder.BIG_ENDIAN).int; o += 4
            val totalChunks = ByteBuffer.wrap(pt, o, 4).order(ByteOrder.BIG_ENDIAN).int; o += 4
            val flags = pt[o++].toInt() and 0xFF
            val nameLen = ((pt[o].toInt() and 0xFF) shl 8) or (pt[o + 1].toInt() and 0xFF); o += 2
            val name = String(pt, o, nameLen, Charsets.UTF_8); o += nameLen
            val mimeLen = ((pt[o].toInt() and 0xFF) shl 8) or (pt[o + 1].toInt() and 0xFF); o += 2
            val mime = String(pt, o, mimeLen, Charsets.UTF_8); o += mimeLen
            // The hash is returned only when the SHA flag is set and 32 bytes remain after the
            // mime string; otherwise sha256 is null.
            val sha256 = if (flags and FILE_FLAG_SHA256 != 0 && pt.size >= o + 32) {
                pt.copyOfRange(o, o + 32)
            } else null
            return FileBegin(transferId, fileSize, chunkSize, totalChunks, flags, name, mime, sha256)
        }

        /**
         * Everything after the 20-byte prefix is chunk data, which may be empty.
         */
        fun unpackFileChunk(pt: ByteArray): FileChunk {
            require(pt.size >= 20)
            return FileChunk(
                pt.copyOfRange(0, 16),
                ByteBuffer.wrap(pt, 16, 4).order(ByteOrder.BIG_ENDIAN).int,
                pt.copyOfRange(20, pt.size),
            )
        }

        /**
         * Reads the first 48 bytes; longer payloads are accepted and the tail is ignored.
         */
        fun unpackFileEnd(pt: ByteArray): FileEnd {
            require(pt.size >= 48)
            return FileEnd(pt.copyOfRange(0, 16), pt.copyOfRange(16, 48))
        }

        /**
         * Returns lastOk unchanged.
         */
        fun lastOkAsIndex(lastOk: Int): Int = lastOk
    }
}
