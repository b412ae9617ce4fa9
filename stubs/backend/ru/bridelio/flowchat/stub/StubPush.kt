// Stand-in (see FlowChatStubServer.kt): push without FCM, as WebPushSubscriptionManager and
// MobilePushPoller use it. push_subscribe.php takes {action:"subscribe",user_hash,endpoint,
// device_id,keys{p256dh,auth},fcm_token?} for the signed-in user, the endpoint being this
// device's push_poll.php queue; each chat message then queues an item for the recipients'
// subscribed devices, and GET push_poll.php?device_id=&since_id= returns the items after since_id
// ({ok,items:[{id,type,chat_hash,message_id,sender_hash,title,body}]}) and drops the older ones.
package ru.bridelio.flowchat.stub

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubPush(private val backend: FlowChatStubServer) {
    class Subscription(val userHash: String, val deviceId: String, val p256dh: ByteArray, val auth: ByteArray, val fcmToken: String?)

    /** Subscriptions by device id. */
    val subscriptions = ConcurrentHashMap<String, Subscription>()
    private val queues = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val nextId = AtomicLong(1)

    fun subscribe(call: StubHttp.Call): MockResponse {
        if (!call.isPost) return StubHttp.refuse("method_not_allowed", 405)
        val body = call.json()
        if (body.optString("action") != "subscribe") return StubHttp.refuse("bad_action")
        if (body.optString("user_hash") != call.user.hash) return StubHttp.refuse("user_mismatch", 403)
        val deviceId = body.optString("device_id").trim()
        val endpoint = body.optString("endpoint").toHttpUrlOrNull()
        if (deviceId.isEmpty() || endpoint == null || endpoint.encodedPath != "/push_poll.php" ||
            endpoint.queryParameter("device_id") != deviceId
        ) {
            return StubHttp.refuse("bad_endpoint")
        }
        val keys = body.optJSONObject("keys") ?: return StubHttp.refuse("bad_keys")
        val p256dh = runCatching { Base64.getUrlDecoder().decode(keys.optString("p256dh")) }.getOrNull()
        val auth = runCatching { Base64.getUrlDecoder().decode(keys.optString("auth")) }.getOrNull()
        // An uncompressed P-256 point and a 16-byte auth secret, as Web Push defines them.
        if (p256dh == null || p256dh.size != 65 || p256dh[0] != 0x04.toByte() || auth == null || auth.size != 16) {
            return StubHttp.refuse("bad_keys")
        }
        subscriptions[deviceId] = Subscription(call.user.hash, deviceId, p256dh, auth, body.optString("fcm_token").ifBlank { null })
        queues.putIfAbsent(deviceId, java.util.Collections.synchronizedList(ArrayList()))
        return StubHttp.reply(StubHttp.ok())
    }

    fun poll(call: StubHttp.Call): MockResponse {
        val deviceId = call.query("device_id").orEmpty()
        val sub = subscriptions[deviceId]
        if (sub == null || sub.userHash != call.user.hash) return StubHttp.refuse("not_subscribed")
        val since = call.query("since_id")?.toLongOrNull() ?: 0L
        val queue = queues[deviceId] ?: return StubHttp.reply(StubHttp.ok().put("items", JSONArray()))
        val items = synchronized(queue) {
            queue.removeAll { it.getLong("id") <= since }
            queue.toList()
        }
        return StubHttp.reply(StubHttp.ok().put("items", JSONArray(items)))
    }

    /** Queues [message] for every device [userHash] subscribed, titled with the chat's name. */
    fun enqueue(userHash: String, message: JSONObject, title: String) {
        subscriptions.values.filter { it.userHash == userHash }.forEach { sub ->
            val text = message.optString("message")
            val item = JSONObject()
                .put("id", nextId.getAndIncrement())
                .put("type", "new_message")
                .put("chat_hash", message.optString("chat_hash"))
                .put("message_id", message.optString("message_hash"))
                .put("sender_hash", message.optString("sender_hash"))
                .put("title", title)
                // Encoded bodies (fce2e:, fcfile:, fclocation:, ...) are left out; the app then
                // shows its own "new message" text.
                .put("body", if (text.startsWith("fc")) "" else text.take(200))
            queues[sub.deviceId]?.add(item)
        }
    }
}
