/*
 * Exchanges opaque end-to-end payloads with the server's DVE exchange endpoint. Signed device
 * announces go to other accounts, while history requests and sealed history records go to the
 * owner's own account, where the owner's other devices pick them up. pollInbox is the central
 * loop: it fetches unread messages, dispatches each by the payload's t field to ingestHist,
 * shareHistoryTo or a peer-catalog upsert, acknowledges the chosen ids in one batch, and then fans
 * history out. Throttling timestamps live in the companion object, so every instance in the
 * process shares them. Network and parse failures are swallowed and treated as no-ops.
 */
package ru.bridelio.flowchat.data

import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.crypto.DeviceAnnounce
import ru.bridelio.flowchat.crypto.E2eChatService
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.TrustedDevice

/**
 * E2E opaque DVE exchange (`dve_exchange.php`).
 *
 * Клиент отправляет через обмен только непрозрачные строки в `payload`:
 *
 *  - {@link DeviceAnnounce}: подписанный пакет прибытия устройства;
 *  - `fc_e2e_hist_req` / `fc_e2e_hist_v1`: история только для устройств
 *    пользователя из каталога пиров; текст истории всегда запечатан
 *    через {@code sealToDevice}.
 */
class DveExchangeClient(
    private val http: OkHttpClient,
    private val ownerUserHash: String,
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Sends this device's signed announce to another account, at most once per ANNOUNCE_TTL_MS for
     * each owner/peer/device triple unless force is set. It does nothing without a runtime
     * identity, with a blank peer, or when the signing key is not 32 bytes.
     */
    fun announceTo(peerUserHash: String, force: Boolean = false) {
        val runtime = E2eRuntime.get() ?: return
        val identity = runtime.identity ?: return
        if (peerUserHash.isBlank()) return
        if (identity.signingPrivateKey.size != 32) return
        // With owner a, peer b and device d the key is a>b>d, so a different owner or device
        // starts its own throttle window.
        val key = "$ownerUserHash>$peerUserHash>${identity.deviceId}"
        val nowMs = System.currentTimeMillis()
        if (!force) {
            val last = lastAnnounceMs[key] ?: 0L
            if (nowMs - last < ANNOUNCE_TTL_MS) return
        }
        // The timestamp is stored before sending, so a failed request still suppresses resends
        // until the TTL passes.
        lastAnnounceMs[key] = nowMs
        val announce = DeviceAnnounce.sign(identity, ownerUserHash)
        val body = JSONObject()
            .put("action", "send")
            .put("to_user_hash", peerUserHash)
            .put("routing_mode", "e2e")
            .put("client_msg_id", "announce-${identity.deviceId}-${peerUserHash.take(16)}")
            .put("payload", announce.toString())
            .toString()
        val request = Request.Builder()
            .url(BuildConfigBase() + "dve_exchange.php")
            .post(body.toRequestBody(jsonType))
            .build()
        // The response body is read and discarded, and any exception is caught and dropped.
        runCatching {
            http.newCall(request).execute().use { response -> response.body?.string() }
        }
    }

    /**
     * Возвращает `true`, если из входящих была принята хотя бы одна запись истории.
     */
    fun pollInbox(force: Boolean = false): Boolean {
        val nowMs = System.currentTimeMillis()
        // With the 8-second TTL, a call 5000 ms after the last poll returns false without a
        // request. lastPollMs is set before fetching, so a failed fetch also counts as a poll.
        if (!force && nowMs - lastPollMs < POLL_TTL_MS) return false
        lastPollMs = nowMs
        val request = Request.Builder()
            .url(BuildConfigBase() + "dve_exchange.php?action=inbox&unread=1&limit=100")
            .get()
            .build()
        // A non-successful status returns false from pollInbox itself through the inline lambda,
        // and a thrown exception yields null with the same result.
        val rawJson = runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                response.body?.string().orEmpty()
            }
        }.getOrNull() ?: return false
        val obj = runCatching { JSONObject(rawJson) }.getOrNull() ?: return false
        val messages = obj.optJSONArray("messages") ?: JSONArray()
        var hadUpdate = false
        val ackIds = JSONArray()
        val myDeviceId = E2eRuntime.get()?.identity?.deviceId.orEmpty()
        val peers = E2eRuntime.get()?.peers
        for (i in 0 until messages.length()) {
            val msg = messages.optJSONObject(i) ?: continue
            val from = msg.optString("from_user_hash")
            // A blank payload field falls back to body.
            val raw = msg.optString("payload").ifBlank { msg.optString("body") }
            // Non-JSON content leaves payload null and t empty, which routes the message to the
            // else branch.
            val payload = runCatching { JSONObject(raw) }.getOrNull()
            val t = payload?.optString("t").orEmpty()
            when (t) {
                "fc_e2e_hist_v1" -> {
                    // History records are acked only when they open to plain text, so records that
                    // fail stay unread for a later poll.
                    if (payload != null && ingestHist(payload, from)) {
                        ackIds.put(msg.optLong("id"))
                        hadUpdate = true
                    }
                }
                "fc_e2e_hist_req" -> {
                    val peer = payload?.optJSONObject("device")?.let { DeviceAnnounce.verify(it) }
                    // Requests are honoured only from the owner's own account with a verifying
                    // embedded announce, and these messages are not added to ackIds.
                    if (peer != null && peers != null && ownerUserHash.isNotBlank() && from == ownerUserHash) {
                        peers.upsert(peer)
                        // The upsert runs first so that devicesForUser can list the requesting
                        // device; a request carrying this device's own id is ignored.
                        val ownDevice = peers.devicesForUser(ownerUserHash).any { it.deviceId == peer.deviceId }
                        if (ownDevice && peer.deviceId != myDeviceId) {
                            // Новое устройство запросило историю — сбрасываем
                            // fanout TTL для него и отправляем ему историю немедленно.
                            // shareHistoryToOthers ниже обходит остальные устройства.
                            lastHistFanoutMs.remove(peer.deviceId)
                            shareHistoryTo(peer)
                        }
                    }
                }
                else -> {
                    // Announce + any unknown opaque stream.
                    // Ack only messages from other accounts; self-sent copies
                    // stay unread on the server for the user's other devices.
                    if (from.isBlank() || from != ownerUserHash) {
                        ackIds.put(msg.optLong("id"))
                    }
                    if (payload != null && peers != null) {
                        // The whole payload is tried as a signed announce, and anything that fails
                        // verification is not added to the catalog.
                        val peer = DeviceAnnounce.verify(payload)
                        if (peer != null) peers.upsert(peer)
                    }
                }
            }
        }
        // All selected ids go out in one ack_read POST, whose response is closed unread and whose
        // errors are ignored.
        if (ackIds.length() > 0) {
            val ack = JSONObject()
                .put("action", "ack_read")
                .put("ids", ackIds)
                .toString()
            val ackRequest = Request.Builder()
                .url(BuildConfigBase() + "dve_exchange.php")
                .post(ack.toRequestBody(jsonType))
                .build()
            runCatching { http.newCall(ackRequest).execute().close() }
        }
        // Fanout runs after every poll that passes the throttle and fetch, even with an empty
        // inbox, and is limited per device by HIST_FANOUT_TTL_MS.
        shareHistoryToOthers(myDeviceId, force = false)
        return hadUpdate
    }

    /**
     * Ignores the per-device fanout TTL and sends recent history to every other known owner device
     * at once.
     */
    fun shareHistoryNow() {
        shareHistoryToOthers(E2eRuntime.get()?.identity?.deviceId.orEmpty(), force = true)
    }

    /**
     * Wraps this device's signed announce as fc_e2e_hist_req and sends it to the owner's own
     * account, where the user's other devices answer it in pollInbox with sealed history.
     */
    fun requestHistory() {
        val runtime = E2eRuntime.get() ?: return
        val identity = runtime.identity ?: return
        if (ownerUserHash.isBlank()) return
        val announce = DeviceAnnounce.sign(identity, ownerUserHash)
        val payloadObj = JSONObject()
            .put("t", "fc_e2e_hist_req")
            .put("v", 1)
            .put("device", announce)
        sendOpaque("hr-${identity.deviceId.sanitizeDeviceId().take(40)}", payloadObj.toString())
    }

    /**
     * Opens the sealed value w and stores its text under eid, using the owner as sender when
     * fromUserHash is blank. Returns true only for a Plain result.
     */
    private fun ingestHist(payload: JSONObject, fromUserHash: String): Boolean {
        val eid = payload.optString("eid").trim()
        val w = payload.optString("w").trim()
        if (eid.isBlank() || w.isBlank()) return false
        val senderHash = fromUserHash.ifBlank { ownerUserHash }
        return when (val r = E2eRuntime.open(w, senderHash)) {
            is E2eChatService.OpenResult.Plain -> {
                E2eRuntime.rememberPlain(eid, r.text)
                true
            }
            else -> false
        }
    }

    /**
     * Отправляет историю всем известным устройствам пользователя, кроме себя,
     * не чаще раза в HIST_FANOUT_TTL_MS на устройство, если не задан force.
     */
    private fun shareHistoryToOthers(selfDeviceId: String, force: Boolean) {
        val service = E2eRuntime.get()?.peers ?: return
        // With no recent history the method returns before any fanout timestamp is written.
        val history = E2eRuntime.recentPlains()
        if (history.isEmpty()) return
        val nowMs = System.currentTimeMillis()
        val peers = service.devicesForUser(ownerUserHash)
        for (peer in peers) {
            if (peer.deviceId.isBlank() || peer.deviceId == selfDeviceId) continue
            val lastSent = lastHistFanoutMs[peer.deviceId] ?: 0L
            if (!force && nowMs - lastSent < HIST_FANOUT_TTL_MS) continue
            // The timestamp is set before sending, so even failed sends wait the full 60 s before
            // that device is tried again.
            lastHistFanoutMs[peer.deviceId] = nowMs
            shareHistoryTo(peer)
        }
    }

    /**
     * Sends one message per recent entry, each sealed to this peer; entries that cannot be sealed
     * are skipped.
     */
    private fun shareHistoryTo(peer: TrustedDevice) {
        if (peer.deviceId.isBlank()) return
        val recent = E2eRuntime.recentPlains()
        for ((eid, plain) in recent) {
            val w = E2eRuntime.sealToDevice(peer, plain) ?: continue
            val payloadObj = JSONObject()
                .put("t", "fc_e2e_hist_v1")
                .put("eid", eid)
                .put("w", w)
            // The id has the form h-eid-device, with the device part cleaned and cut to 40
            // characters, and sendOpaque later caps the whole id at 128.
            sendOpaque("h-${eid}-${peer.deviceId.sanitizeDeviceId().take(40)}", payloadObj.toString())
        }
    }

    /**
     * Every opaque message is addressed to the owner's own account; the cap of 128 characters
     * applies only to client_msg_id.
     */
    private fun sendOpaque(clientMsgId: String, payload: String) {
        val safe = clientMsgId.take(128)
        val body = JSONObject()
            .put("action", "send")
            .put("to_user_hash", ownerUserHash)
            .put("routing_mode", "e2e")
            .put("client_msg_id", safe)
            .put("payload", payload)
            .toString()
        val request = Request.Builder()
            .url(BuildConfigBase() + "dve_exchange.php")
            .post(body.toRequestBody(jsonType))
            .build()
        runCatching {
            http.newCall(request).execute().close()
        }
    }

    /**
     * Keeps letters, digits and the characters . _ : @ -, so "ab/c d" becomes "abcd".
     */
    private fun String.sanitizeDeviceId(): String = filter { it.isLetterOrDigit() || it in "._:@-" }

    /** API base URL with a trailing slash. */
    private fun BuildConfigBase(): String {
        val base = FlowChatHttp.hostUrl("https://api.exchange-host.example")
        // Normalises the base to end in a slash so endpoint names can be appended directly.
        return if (base.endsWith("/")) base else "$base/"
    }

    companion object {
        private const val POLL_TTL_MS = 8_000L
        private const val ANNOUNCE_TTL_MS = 90_000L
        private const val HIST_FANOUT_TTL_MS = 60_000L
        /**
         * Keyed by the owner>peer>device string and shared by all instances.
         */
        private val lastAnnounceMs = ConcurrentHashMap<String, Long>()
        /**
         * Keyed by device id alone, so one device id shares a single window across owners.
         */
        private val lastHistFanoutMs = ConcurrentHashMap<String, Long>()

        /**
         * Volatile so pollers on different threads see the latest timestamp.
         */
        @Volatile private var lastPollMs: Long = 0L
    }
}
