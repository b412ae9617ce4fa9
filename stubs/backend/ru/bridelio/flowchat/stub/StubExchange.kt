// Stand-in (see FlowChatStubServer.kt): the end-to-end exchange relay dve_exchange.php, as
// DveExchangeClient uses it for device announcements and sealed history. POST {action:"send",
// to_user_hash,routing_mode,client_msg_id,payload} files an opaque payload in the addressee's inbox
// (once per sender and client_msg_id), GET ?action=inbox&unread=1&limit= returns the unread ones
// ({ok,messages:[{id,from_user_hash,payload}]}), POST {action:"ack_read",ids} marks them read. The
// sender is the session's user; payloads are never opened.
package ru.bridelio.flowchat.stub

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubExchange(private val backend: FlowChatStubServer) {
    class Item(val id: Long, val fromUserHash: String, val clientMsgId: String, val payload: String) {
        @Volatile var read = false
    }

    /** Inboxes by user hash, oldest first. */
    val inboxes = ConcurrentHashMap<String, MutableList<Item>>()
    private val nextId = AtomicLong(1)

    fun serve(call: StubHttp.Call): MockResponse {
        val me = call.user.hash
        if (!call.isPost) {
            if (call.query("action") != "inbox") return StubHttp.refuse("bad_action")
            val unreadOnly = call.query("unread") == "1"
            val limit = (call.query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val items = inboxes[me].orEmpty().toList().filter { !unreadOnly || !it.read }.take(limit)
            return StubHttp.reply(
                StubHttp.ok().put(
                    "messages",
                    JSONArray(items.map { JSONObject().put("id", it.id).put("from_user_hash", it.fromUserHash).put("payload", it.payload) }),
                ),
            )
        }
        val body = call.json()
        return when (body.optString("action")) {
            "send" -> {
                val to = body.optString("to_user_hash").trim()
                backend.userByHash(to) ?: return StubHttp.refuse("user_not_found")
                if (body.optString("routing_mode") != "e2e") return StubHttp.refuse("bad_routing")
                val clientMsgId = body.optString("client_msg_id").trim()
                val payload = body.optString("payload")
                if (clientMsgId.isEmpty() || clientMsgId.length > 128 || payload.isEmpty() || payload.length > 256 * 1024) {
                    return StubHttp.refuse("bad_message")
                }
                val inbox = inboxes.getOrPut(to) { Collections.synchronizedList(ArrayList()) }
                synchronized(inbox) {
                    // A resent id replaces the earlier copy (an announcement carries the newest keys).
                    inbox.removeAll { it.fromUserHash == me && it.clientMsgId == clientMsgId }
                    inbox.add(Item(nextId.getAndIncrement(), me, clientMsgId, payload))
                }
                StubHttp.reply(StubHttp.ok())
            }
            "ack_read" -> {
                val ids = body.optJSONArray("ids") ?: JSONArray()
                val wanted = (0 until ids.length()).map { ids.optLong(it) }.toSet()
                inboxes[me].orEmpty().toList().filter { it.id in wanted }.forEach { it.read = true }
                StubHttp.reply(StubHttp.ok())
            }
            else -> StubHttp.refuse("bad_action")
        }
    }
}
