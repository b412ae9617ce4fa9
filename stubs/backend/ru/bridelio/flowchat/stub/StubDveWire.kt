// Stand-in (see FlowChatStubServer.kt): the server side of DVeProto's framings after the handshake,
// as the app's WsDveSession seals and opens them: v1.0 JSON text frames {type:"dve",n,c} and the
// binary wires 1.1 (ver ptype nonce), 1.2 (+ stream id), 1.3 (+ header as AAD) and 1.4/1.5
// (+ packet sequence, header as AAD), all AES-256-GCM with c2s for client frames and s2c for ours.
package ru.bridelio.flowchat.stub

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal class StubDveWire(val version: String, c2s: ByteArray, s2c: ByteArray) {
    class Frame(val ptype: Int, val streamId: Int, val plain: ByteArray)

    private val inKey = SecretKeySpec(c2s, "AES")
    private val outKey = SecretKeySpec(s2c, "AES")
    private val random = SecureRandom()
    /** The version byte binary frames carry on this wire; 1.5 frames as 1.4. */
    private val binVersion = when (version) {
        "1.1" -> 0x11
        "1.2" -> 0x12
        "1.3" -> 0x13
        "1.4", "1.5" -> 0x14
        else -> 0
    }
    private val headerLen = when (binVersion) {
        0x11 -> 14
        0x12, 0x13 -> 16
        else -> 20
    }
    private var sendSeq = 0
    /** v1.4 anti-replay: the highest sequence seen and a bit per each of the 64 below it. */
    private var highestSeq = 0
    private var seenBelow = 0L

    val binary: Boolean get() = binVersion != 0

    /** An application JSON frame in this wire's form: a String on v1.0, bytes on the binary wires. */
    fun sealJson(message: JSONObject): Any {
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        if (binary) return sealBin(PTYPE_APP_JSON, bytes)
        val iv = ByteArray(12).also(random::nextBytes)
        return JSONObject().put("type", "dve").put("proto", PROTO).put("v", 1)
            .put("n", b64(iv)).put("c", b64(crypt(Cipher.ENCRYPT_MODE, outKey, iv, bytes, null))).toString()
    }

    fun openText(text: String): JSONObject {
        val frame = JSONObject(text)
        require(!binary && frame.optString("type") == "dve" && frame.optString("proto") == PROTO) { "not a v1.0 frame" }
        val plain = crypt(Cipher.DECRYPT_MODE, inKey, unb64(frame.getString("n")), unb64(frame.getString("c")), null)
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    @Synchronized
    fun sealBin(ptype: Int, plain: ByteArray, streamId: Int = 0): ByteArray {
        val sid = streamId and 0xFFFF
        val out = ByteArray(headerLen)
        out[0] = binVersion.toByte()
        out[1] = ptype.toByte()
        if (binVersion != 0x11) {
            out[2] = (sid shr 8).toByte()
            out[3] = sid.toByte()
        }
        if (binVersion == 0x14) ByteBuffer.wrap(out, 4, 4).putInt(++sendSeq)
        val nonce = ByteArray(12).also(random::nextBytes)
        System.arraycopy(nonce, 0, out, headerLen - 12, 12)
        return out + crypt(Cipher.ENCRYPT_MODE, outKey, nonce, plain, aad(out))
    }

    /** Opens a client frame; the version byte must be this wire's and v1.4 sequences must grow. */
    @Synchronized
    fun openBin(raw: ByteArray): Frame {
        require(binary && raw.size >= headerLen + 16) { "short frame" }
        require((raw[0].toInt() and 0xFF) == binVersion) { "frame of another wire version" }
        val ptype = raw[1].toInt() and 0xFF
        val sid = if (binVersion == 0x11) 0 else ((raw[2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
        val seq = if (binVersion == 0x14) ByteBuffer.wrap(raw, 4, 4).int else 0
        // The client numbers frames under a lock but hands them to the socket after it, so
        // concurrent senders may arrive a little out of order: a sliding window, not strict order.
        if (binVersion == 0x14) require(seq > 0 && fresh(seq)) { "replayed sequence $seq" }
        val plain = crypt(
            Cipher.DECRYPT_MODE, inKey, raw.copyOfRange(headerLen - 12, headerLen),
            raw.copyOfRange(headerLen, raw.size), aad(raw),
        )
        // Only an authentic frame moves the window.
        if (binVersion == 0x14) accept(seq)
        return Frame(ptype, sid, plain)
    }

    private fun fresh(seq: Int): Boolean {
        val back = highestSeq - seq
        return back < 0 || (back in 1..WINDOW && ((seenBelow ushr (back - 1)) and 1L) == 0L)
    }

    private fun accept(seq: Int) {
        val back = highestSeq - seq
        if (back < 0) {
            val shift = -back
            seenBelow = if (shift > WINDOW) 0L else ((seenBelow shl 1) or 1L) shl (shift - 1)
            highestSeq = seq
        } else {
            seenBelow = seenBelow or (1L shl (back - 1))
        }
    }

    private fun aad(header: ByteArray): ByteArray? = when (binVersion) {
        0x13 -> header.copyOfRange(0, 4)
        0x14 -> header.copyOfRange(0, 8)
        else -> null
    }

    private fun crypt(mode: Int, key: SecretKeySpec, nonce: ByteArray, data: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, key, GCMParameterSpec(128, nonce))
        if (aad != null) cipher.updateAAD(aad)
        return cipher.doFinal(data)
    }

    companion object {
        const val PROTO = "DVeProto"
        const val WINDOW = 64
        /** The wires the stub offers in dve_hello, oldest first. */
        val OFFER = listOf("1.0", "1.1", "1.2", "1.3", "1.4", "1.5")
        /** The capability bits the client knows (WsDveSession masks with the same value). */
        const val CAPS = 0x083F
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
        const val STREAM_FILES = 3

        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    }
}
