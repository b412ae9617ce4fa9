/*
 * Models the envelope for multi-hop BLE relay and moves it between objects and JSON. create builds
 * an outgoing envelope with a random relay id, hop count zero and clamped lifetime and hop budget.
 * toJson and fromJson carry it between devices, and fromJson re-clamps the received limits.
 * canForward and nextHop read the system clock, so whether an envelope may travel on depends on
 * when it is checked.
 */
package ru.bridelio.flowchat.transport.ble

import java.util.UUID

import org.json.JSONObject

/**
 * Мини-конверт ограниченного BLE-relay (multi-hop).
 *
 * Нагрузка передаётся только в зашифрованном виде в [encryptedPayloadB64].
 */
data class NearbyRelayEnvelope(
    val relayId: String,              // уникальный id конверта
    val messageId: String,            // оригинальный message id
    val sourceDeviceId: String,       // deviceId отправителя
    val destinationDeviceId: String,  // deviceId адресата
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val hopCount: Int,
    val maxHops: Int,
    val encryptedPayloadB64: String,  // зашифрованная нагрузка (base64)
    val signatureB64: String = "",    // подпись (base64)
    val sourceDisplayName: String = "",
    val sourceUserHash: String = "",
    val sourceUsername: String = "",
    /** Статус доставки для обратного конверта-подтверждения (пустая нагрузка), иначе пусто. */
    val relayStatus: String = ""
) {
    /**
     * Aliases of the device ids; toJson writes them under both names and fromJson falls back to
     * the user-id keys, so either spelling round-trips.
     */
    val sourceUserId: String get() = sourceDeviceId
    val destinationUserId: String get() = destinationDeviceId

    /**
     * Timestamps are written as createdAt and expiresAt, without the Ms suffix, and these are the
     * keys fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("relayId", relayId)
        .put("messageId", messageId)
        .put("sourceDeviceId", sourceDeviceId)
        .put("destinationDeviceId", destinationDeviceId)
        .put("sourceUserId", sourceDeviceId)
        .put("destinationUserId", destinationDeviceId)
        .put("createdAt", createdAtMs)
        .put("expiresAt", expiresAtMs)
        .put("hopCount", hopCount)
        .put("maxHops", maxHops)
        .put("encryptedPayload", encryptedPayloadB64)
        .put("signature", signatureB64)
        .put("sourceDisplayName", sourceDisplayName)
        .put("sourceUserHash", sourceUserHash)
        .put("sourceUsername", sourceUsername)
        .put("relayStatus", relayStatus)

    /** The key NearbyRelayStore keeps it under: the relay id, or the message id when that is blank. */
    val storeKey: String get() = relayId.ifBlank { messageId }

    /** Можно форвардить дальше: не просрочен, есть бюджет hop, есть нагрузка. */
    fun canForward(nowMs: Long = System.currentTimeMillis()): Boolean =
        nowMs < expiresAtMs && hopCount < maxHops && encryptedPayloadB64.isNotBlank()

    /** Конверт для следующего хопа (hopCount + 1), либо null если дальше нельзя. */
    fun nextHop(): NearbyRelayEnvelope? {
        // An envelope that is expired, already at its hop budget or carrying a blank payload
        // yields null. For example, hopCount 4 with maxHops 5 passes the check, but the returned
        // copy has hopCount 5 and will be refused on the next call.
        if (!canForward()) return null
        // copy keeps relayId and messageId, so storeKey stays the same on every hop.
        return copy(hopCount = hopCount + 1)
    }

    companion object {
        fun create(
            messageId: String,
            sourceDeviceId: String,
            destinationDeviceId: String,
            encryptedPayloadB64: String,
            ttlMs: Long = NearbyRelayLimits.DEFAULT_TTL_MS,
            maxHops: Int = NearbyRelayLimits.MAX_HOPS,
            signatureB64: String = "",
            sourceDisplayName: String = "",
            sourceUserHash: String = "",
            sourceUsername: String = ""
        ): NearbyRelayEnvelope {
            // A single timestamp feeds both createdAt and expiresAt, so the lifetime equals the
            // clamped ttl exactly.
            val now = System.currentTimeMillis()
            // A ttl above the cap is cut, so two hours becomes now plus 3,600,000 ms. maxHops is
            // forced into 1..5, so 0 becomes 1 and 9 becomes 5. relayStatus stays empty.
            return NearbyRelayEnvelope(
                relayId = UUID.randomUUID().toString(),
                messageId = messageId,
                sourceDeviceId = sourceDeviceId,
                destinationDeviceId = destinationDeviceId,
                createdAtMs = now,
                expiresAtMs = now + ttlMs.coerceAtMost(NearbyRelayLimits.MAX_TTL_MS),
                hopCount = 0,
                maxHops = maxHops.coerceIn(1, NearbyRelayLimits.MAX_HOPS),
                encryptedPayloadB64 = encryptedPayloadB64,
                signatureB64 = signatureB64,
                sourceDisplayName = sourceDisplayName,
                sourceUserHash = sourceUserHash,
                sourceUsername = sourceUsername
            )
        }

        /**
         * A missing relayId, messageId or encryptedPayload makes getString throw, and runCatching
         * turns that into null. Absent optional fields become empty strings or zero.
         */
        fun fromJson(json: JSONObject): NearbyRelayEnvelope? = runCatching {
            // expiresAt is capped against the receiver's own clock, so a peer cannot push the
            // lifetime past 60 minutes from receipt. A missing expiresAt reads as 0, which makes
            // canForward false.
            val now = System.currentTimeMillis()
            // A negative hopCount is raised to 0. maxHops defaults to 5 when absent and is capped
            // at 5.
            NearbyRelayEnvelope(
                relayId = json.getString("relayId"),
                messageId = json.getString("messageId"),
                sourceDeviceId = json.optString("sourceDeviceId").ifBlank { json.optString("sourceUserId") },
                destinationDeviceId = json.optString("destinationDeviceId").ifBlank { json.optString("destinationUserId") },
                createdAtMs = json.optLong("createdAt"),
                expiresAtMs = json.optLong("expiresAt").coerceAtMost(now + NearbyRelayLimits.MAX_TTL_MS),
                hopCount = json.optInt("hopCount").coerceAtLeast(0),
                maxHops = json.optInt("maxHops", NearbyRelayLimits.MAX_HOPS).coerceAtMost(NearbyRelayLimits.MAX_HOPS),
                encryptedPayloadB64 = json.getString("encryptedPayload"),
                signatureB64 = json.optString("signature"),
                sourceDisplayName = json.optString("sourceDisplayName"),
                sourceUserHash = json.optString("sourceUserHash"),
                sourceUsername = json.optString("sourceUsername"),
                relayStatus = json.optString("relayStatus")
            )
        }.getOrNull()
    }
}
