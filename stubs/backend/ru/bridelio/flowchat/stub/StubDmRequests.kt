// Stand-in (see FlowChatStubServer.kt): dm_requests.php, message requests as DmRequestsRepository
// sends and reads them. GET lists the requests sent to the user; POST {action:"create",
// to_user_hash, preview} files one from the user, {action:"accept"|"reject"} ends one. The client
// reads the success flag and the request id under a key it holds blank, and sends the id back
// under that key, so the stub answers and reads them there.
package ru.bridelio.flowchat.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubDmRequests(private val backend: FlowChatStubServer) {
    class Request(val id: Int, val from: String, val to: String, val preview: String)

    val requests = ConcurrentHashMap<Int, Request>()
    private val nextId = AtomicInteger(1)

    fun serve(call: StubHttp.Call): MockResponse {
        val me = call.user.hash
        if (!call.isPost) {
            val rows = requests.values.filter { it.to == me }.sortedBy { it.id }.map { req ->
                val from = backend.userByHash(req.from)
                JSONObject().put(KEY, req.id).put("from_user_hash", req.from).put("preview", req.preview)
                    .put("username", backend.http.account.usernames[req.from].orEmpty())
                    .put("name", from?.displayName.orEmpty())
                    .put("avatar_url", backend.http.account.avatarUrl(req.from))
            }
            return StubHttp.reply(done().put("requests", JSONArray(rows)))
        }
        val body = call.json()
        return when (body.optString("action")) {
            "create" -> {
                val to = body.optString("to_user_hash").trim()
                if (backend.userByHash(to) == null || to == me) return StubHttp.refuse("user_not_found")
                val existing = requests.values.firstOrNull { it.from == me && it.to == to }
                val req = existing ?: Request(nextId.getAndIncrement(), me, to, body.optString("preview").take(200))
                requests[req.id] = req
                StubHttp.reply(done().put(KEY, req.id))
            }
            "accept", "reject" -> {
                val req = requests[body.optInt(KEY)]?.takeIf { it.to == me } ?: return StubHttp.refuse("not_found")
                requests.remove(req.id)
                StubHttp.reply(done())
            }
            else -> StubHttp.refuse("bad_action")
        }
    }

    private fun done(): JSONObject = StubHttp.ok().put(KEY, true)

    private companion object {
        /** The key DmRequestsRepository reads the success flag and the id under. */
        const val KEY = ""
    }
}
