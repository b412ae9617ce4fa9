// Stand-in for FlowChat's backend, which can't be had here: a small working replacement of the
// PHP-style HTTP endpoints and the DVeProto WebSocket, on okhttp's MockWebServer, answering what
// the app sends. State lives in memory; sign-in codes go to the log (no mail service is rebuilt).
package ru.bridelio.flowchat.stub

import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class FlowChatStubServer(
    /** The key the app's build carries; blank accepts any request. */
    private val mobileKey: String = "",
    private val log: (String) -> Unit = { println("[stub] $it") },
) : Dispatcher() {
    class User(
        val id: Int,
        val hash: String,
        val email: String,
        var firstName: String = "",
        var lastName: String = "",
        var password: String? = null,
    ) {
        val displayName: String get() = "$firstName $lastName".trim().ifEmpty { email.substringBefore('@') }
    }

    /** A sign-in in progress, keyed by the gate_id cookie that mobile_gate_send.php sets. */
    class Gate(val email: String, var code: String, var sentAtMs: Long, var verified: Boolean = false)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val nextUserId = AtomicInteger(1)
    val users = ConcurrentHashMap<String, User>()
    val gates = ConcurrentHashMap<String, Gate>()
    /** fc_session cookie value to user hash. */
    val sessions = ConcurrentHashMap<String, String>()
    /** The last code sent to each e-mail, as a mail box would hold it. */
    val sentCodes = ConcurrentHashMap<String, String>()
    val socket = StubWebSocket(this)
    /** The endpoints used once signed in (push, account, feed): StubHttp. */
    val http = StubHttp(this)
    val yandex = StubYandex(this)

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): FlowChatStubServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("listening on $url")
        return this
    }

    fun stop() = server.shutdown()

    /** A user that already exists, e.g. one with a 2FA password. */
    fun addUser(email: String, firstName: String, lastName: String, password: String? = null): User =
        User(nextUserId.getAndIncrement(), token(16), email.lowercase(), firstName, lastName, password)
            .also { users[it.email] = it }

    fun userForSession(fcSession: String?): User? =
        sessions[fcSession.orEmpty()]?.let { hash -> users.values.firstOrNull { it.hash == hash } }

    fun userByHash(hash: String): User? = users.values.firstOrNull { it.hash == hash }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Repeated slashes count as one, as web servers take them (sticker URLs carry one).
        val path = request.requestUrl?.encodedPath.orEmpty().replace(Regex("/{2,}"), "/").trimStart('/')
        if (path == "ws") return socket.upgrade(request)
        if (path.startsWith(StubYandex.AUTHORIZE_HOST)) return yandex.authorizePage(request)
        if (mobileKey.isNotBlank() && request.getHeader("X-Mobile-Key") != mobileKey) {
            return json(403, fail("mobile_forbidden"))
        }
        http.serve(path, request)?.let { return it }
        val body = runCatching { JSONObject(request.body.readUtf8().ifBlank { "{}" }) }.getOrDefault(JSONObject())
        val cookies = cookies(request)
        return when (path) {
            "mobile_gate_send.php" -> send(body)
            "mobile_gate_resend.php" -> resend(cookies["gate_id"])
            "mobile_gate_verify.php" -> verify(cookies["gate_id"], body)
            "mobile_gate_password.php" -> password(cookies["gate_id"], body)
            "mobile_gate_profile.php" -> profile(cookies["gate_id"], body)
            "mobile_yandex_config.php" -> yandex.config()
            "mobile_yandex_oauth.php" -> yandex.complete(body, cookies)
            else -> json(404, fail("not_found"))
        }
    }

    private fun send(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) return json(200, fail("bad_email"))
        val gateId = token(16)
        gates[gateId] = Gate(email, newCode(email), System.currentTimeMillis())
        return json(200, JSONObject().put("ok", true).put("next", "code").put("masked_email", mask(email)))
            .addHeader("Set-Cookie", "gate_id=$gateId; Path=/; HttpOnly")
    }

    private fun resend(gateId: String?): MockResponse {
        val gate = gates[gateId.orEmpty()] ?: return json(200, fail("expired"))
        if (System.currentTimeMillis() - gate.sentAtMs < RESEND_AFTER_MS) return json(200, fail("too_soon"))
        gate.code = newCode(gate.email)
        gate.sentAtMs = System.currentTimeMillis()
        return json(200, JSONObject().put("ok", true).put("next", "code").put("masked_email", mask(gate.email)))
    }

    private fun verify(gateId: String?, body: JSONObject): MockResponse {
        val gate = gates[gateId.orEmpty()]
        if (gate == null || System.currentTimeMillis() - gate.sentAtMs > CODE_TTL_MS) return json(200, fail("expired"))
        if (body.optString("code") != gate.code) return json(200, fail("wrong_code"))
        gate.verified = true
        val user = users[gate.email]
        return when {
            user == null -> json(200, JSONObject().put("ok", true).put("next", "profile"))
            user.password != null -> json(
                200,
                JSONObject().put("ok", true).put("next", "password").put("requires_password", true),
            )
            else -> signedIn(gateId!!, user)
        }
    }

    private fun password(gateId: String?, body: JSONObject): MockResponse {
        val gate = gates[gateId.orEmpty()]?.takeIf { it.verified } ?: return json(200, fail("expired"))
        val user = users[gate.email] ?: return json(200, fail("expired"))
        if (user.password == null || body.optString("password") != user.password) {
            return json(200, fail("wrong_password"))
        }
        return signedIn(gateId!!, user)
    }

    private fun profile(gateId: String?, body: JSONObject): MockResponse {
        val gate = gates[gateId.orEmpty()]?.takeIf { it.verified } ?: return json(200, fail("expired"))
        if (users.containsKey(gate.email)) return json(200, fail("expired"))
        val first = body.optString("first_name").trim()
        if (first.isEmpty() || !body.optBoolean("agree_all")) return json(200, fail("bad_profile"))
        val user = addUser(gate.email, first, body.optString("last_name").trim())
        return signedIn(gateId!!, user)
    }

    /** Ends the gate, if any, and issues the three session cookies, in the body and as Set-Cookie. */
    internal fun signedIn(gateId: String?, user: User): MockResponse {
        if (gateId != null) gates.remove(gateId)
        val fcSession = token(24)
        val secure = token(24)
        val authToken = token(24)
        sessions[fcSession] = user.hash
        log("signed in ${user.email} as ${user.hash}")
        val response = JSONObject()
            .put("ok", true)
            .put("next", "done")
            .put(
                "user",
                JSONObject()
                    .put("user_id", user.id)
                    .put("user_hash", user.hash)
                    .put("user_name", user.displayName)
                    .put("username", "")
                    .put("email", user.email),
            )
            .put("cookies", JSONObject().put("secure_session", secure).put("auth_token", authToken).put("fc_session", fcSession))
        return json(200, response)
            .addHeader("Set-Cookie", "fc_session=$fcSession; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "secure_session=$secure; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "auth_token=$authToken; Path=/")
    }

    private fun newCode(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        sentCodes[email] = code
        log("sign-in code for $email: $code")
        return code
    }

    internal fun token(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        const val RESEND_AFTER_MS = 60_000L
        const val CODE_TTL_MS = 10 * 60_000L

        fun fail(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

        fun json(code: Int, body: JSONObject): MockResponse = MockResponse()
            .setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())

        fun cookies(request: RecordedRequest): Map<String, String> =
            request.getHeader("Cookie").orEmpty().split(';').mapNotNull { part ->
                part.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }.toMap()

        private fun mask(email: String): String {
            val (name, domain) = email.split('@', limit = 2)
            return name.take(1) + "***@" + domain
        }

        /** Starts the stub on 127.0.0.1 at the port of the system property flowchat.stub.port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = System.getProperty("flowchat.stub.port", "8765").toInt()
            FlowChatStubServer(System.getProperty("flowchat.mobile.key", "")).start(port)
            Thread.currentThread().join()
        }
    }
}
