/*
 * Converts a message envelope to a prefixed, Base64-encoded JSON string and back. toWire collects
 * each recipient part's nonce and ciphertext into a JSON array, adds the sender and ordering
 * fields, and puts the version prefix in front. parse reverses this and returns null if the prefix
 * is missing, the version segment is empty, there are no usable parts, or any decoding step
 * throws.
 */
package ru.bridelio.flowchat.crypto

import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned wire format for a device-encrypted message:
 * `fce2e:<version>:b64(json)`.
 * The JSON carries one [EnvelopePart] per recipient device, so a single
 * message addressed to several devices produces one logical envelope.
 */
data class MessageEnvelope(
    val version: Int,
    val messageId: String,
    val senderDevice: String,
    val senderPublicKey: ByteArray,
    val timestampMs: Long,
    val sequence: Long,
    val algorithm: String,
    val parts: List<EnvelopePart>
) {
    fun toWire(): String {
        val arr = JSONArray()
        parts.forEach {
            arr.put(
                JSONObject()
                    .put("rid", it.recipientDevice)
                    .put("kid", it.keyVersion)
                    .put("n", E2ePrimitives.b64(it.nonce))
                    .put("c", E2ePrimitives.b64(it.ciphertext))
            )
        }
        val obj = JSONObject()
            .put("v", version)
            .put("alg", algorithm)
            .put("mid", messageId)
            .put("sid", senderDevice)
            .put("spk", E2ePrimitives.b64(senderPublicKey))
            .put("ts", timestampMs)
            .put("seq", sequence)
            .put("parts", arr)
        // The version appears both in the prefix and in the JSON "v" field. parse ignores the
        // number in the prefix and reads "v", which defaults to 1.
        return wirePrefix(version) + E2ePrimitives.b64(obj.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        private const val WIRE_PREFIX = "fce2e:"

        fun isEnvelope(raw: String): Boolean = raw.trim().startsWith(WIRE_PREFIX)

        fun wirePrefix(version: Int): String = "$WIRE_PREFIX$version:"

        fun parse(raw: String): MessageEnvelope? {
            val s = raw.trim()
            if (!isEnvelope(s)) return null
            return runCatching {
                val body = s.removePrefix(WIRE_PREFIX)
                val sep = body.indexOf(':')
                // A non-positive index means the version is empty. For example, "fce2e::abc" gives
                // sep 0 and is rejected.
                if (sep <= 0) return null
                val payload = body.substring(sep + 1)
                val json = JSONObject(String(E2ePrimitives.b64d(payload), Charsets.UTF_8))
                val arr = json.optJSONArray("parts") ?: JSONArray()
                val parts = buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped. An entry missing "n" or "c"
                        // throws, and runCatching then turns the whole parse into null.
                        val o = arr.optJSONObject(i) ?: continue
                        add(
                            EnvelopePart(
                                recipientDevice = o.optString("rid"),
                                keyVersion = o.optInt("kid", 1),
                                nonce = E2ePrimitives.b64d(o.getString("n")),
                                ciphertext = E2ePrimitives.b64d(o.getString("c"))
                            )
                        )
                    }
                }
                if (parts.isEmpty()) return null
                // Only "spk" is required here. Other missing fields fall back to empty strings, 0,
                // or the default algorithm name.
                MessageEnvelope(
                    version = json.optInt("v", 1),
                    messageId = json.optString("mid"),
                    senderDevice = json.optString("sid"),
                    senderPublicKey = E2ePrimitives.b64d(json.getString("spk")),
                    timestampMs = json.optLong("ts"),
                    sequence = json.optLong("seq"),
                    algorithm = json.optString("alg", "x25519-hkdf-aes256gcm"),
                    parts = parts
                )
            }.getOrNull()
        }
    }
}
