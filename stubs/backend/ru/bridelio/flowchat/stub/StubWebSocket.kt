// Stand-in (see FlowChatStubServer.kt): the chat WebSocket with the DVeProto handshake the app's
// WsDveSession speaks (plaintext dve_hello offering wires 1.0-1.5, X25519, HKDF-SHA256 per
// direction, AES-256-GCM frames of the wire the client selects, StubDveWire), pushing
// {type:"connected"}, answering ping and request_id calls; the chat commands are StubChats', file
// transfers over the binary wires StubFiles', link previews StubLinkPreview's. Live connections
// are kept per user for fan-out.
package ru.bridelio.flowchat.stub

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

class StubWebSocket(private val backend: FlowChatStubServer) {
    /** Chat rows per user hash given from outside (tests); the user counts as a member of each. */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Messages per chat hash as stored, oldest first; a resent client_message_id is stored once. */
    val messages = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Every frame the clients sent after the handshake, decrypted, in arrival order. */
    val received = LinkedBlockingQueue<JSONObject>()
    /** The wire each handshake selected, in order (e.g. "1.5"). */
    val selectedWires = LinkedBlockingQueue<String>()
    /** Handshaken connections per user hash. */
    val connections = ConcurrentHashMap<String, MutableSet<Connection>>()
    val rooms = StubChats(backend, this)
    val files = StubFiles(backend)
    val previews = StubLinkPreview()
    /** The user hash of each connection whose handshake completed, in order. */
    val connected = LinkedBlockingQueue<String>()

    fun upgrade(request: RecordedRequest): MockResponse {
        val fcSession = FlowChatStubServer.cookies(request)["fc_session"]
        val user = backend.userForSession(fcSession)
            ?: request.requestUrl?.queryParameter("token")?.let(backend::userByHash)
            ?: return FlowChatStubServer.json(401, FlowChatStubServer.fail("unauthorized"))
        val deviceId = request.requestUrl?.queryParameter("device_id").orEmpty()
        return MockResponse().withWebSocketUpgrade(Connection(user, fcSession?.takeIf { backend.sessions.containsKey(it) }, deviceId))
    }

    fun isOnline(userHash: String): Boolean = connections[userHash].orEmpty().isNotEmpty()

    /** Sends [message] to every live connection of [userHashes] but [except]. */
    fun push(userHashes: Collection<String>, message: JSONObject, except: Connection? = null) {
        userHashes.toSet().forEach { hash ->
            connections[hash].orEmpty().forEach { if (it !== except) it.send(message) }
        }
    }

    /** Closes the sockets signed in with [fcSession] (its session was revoked). */
    fun closeSession(fcSession: String) {
        connections.values.flatten().filter { it.fcSession == fcSession }.forEach { it.close(4401, "session revoked") }
    }

    inner class Connection(
        val user: FlowChatStubServer.User,
        val fcSession: String?,
        val deviceId: String,
    ) : WebSocketListener() {
        private val serverKey = X25519PrivateKeyParameters(SecureRandom())
        @Volatile private var wire: StubDveWire? = null
        private var webSocket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            this.webSocket = webSocket
            val hello = JSONObject()
                .put("type", "dve_hello")
                .put("proto", PROTO)
                .put("v", 1)
                .put("offer", JSONArray(StubDveWire.OFFER))
                .put("caps", StubDveWire.CAPS)
                .put("server_pk", b64(serverKey.generatePublicKey().encoded))
            webSocket.send(hello.toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val current = wire
            if (current == null) {
                handshake(webSocket, text)
                return
            }
            if (current.binary) {
                webSocket.close(4004, "text frame on a binary wire")
                return
            }
            val message = runCatching { current.openText(text) }.getOrElse {
                webSocket.close(4003, "undecryptable frame")
                return
            }
            handle(message)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val current = wire?.takeIf { it.binary } ?: run {
                webSocket.close(4004, "binary frame on a text wire")
                return
            }
            val frame = runCatching { current.openBin(bytes.toByteArray()) }.getOrElse {
                webSocket.close(4003, "undecryptable frame: ${it.message}")
                return
            }
            when (frame.ptype) {
                StubDveWire.PTYPE_APP_JSON, StubDveWire.PTYPE_TEXT -> {
                    val message = runCatching { JSONObject(String(frame.plain, Charsets.UTF_8)) }.getOrElse {
                        webSocket.close(4001, "bad frame")
                        return
                    }
                    handle(message)
                }
                StubDveWire.PTYPE_PING -> webSocket.send(current.sealBin(StubDveWire.PTYPE_PONG, frame.plain, frame.streamId).toByteString())
                StubDveWire.PTYPE_PONG -> Unit
                else -> files.onFrame(this, frame)
            }
        }

        private fun handshake(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            if (frame == null || frame.optString("type") != "dve_client_ack" || frame.optString("proto") != PROTO) {
                webSocket.close(4002, "handshake expected")
                return
            }
            // A client that names no wire speaks the v1.0 it was offered first.
            val select = frame.optString("select").ifBlank { "1.0" }
            if (select !in StubDveWire.OFFER) {
                webSocket.close(4002, "wire $select not offered")
                return
            }
            if ((select == "1.4" || select == "1.5") && (frame.optInt("caps", -1) and StubDveWire.CAPS.inv()) != 0) {
                webSocket.close(4002, "caps not offered")
                return
            }
            val shared = ByteArray(32)
            X25519Agreement().apply { init(serverKey) }.calculateAgreement(
                X25519PublicKeyParameters(Base64.getDecoder().decode(frame.getString("client_pk"))), shared, 0,
            )
            wire = StubDveWire(select, hkdf(shared, "$PROTO-v1/c2s"), hkdf(shared, "$PROTO-v1/s2c"))
            selectedWires.add(select)
            connections.getOrPut(user.hash) { CopyOnWriteArraySet() }.add(this)
            send(JSONObject().put("type", "connected").put("user_hash", user.hash))
            connected.add(user.hash)
            rooms.onPresence(user, online = true)
        }

        private fun handle(message: JSONObject) {
            received.add(message)
            val requestId = message.optInt("request_id", -1)
            val reply = when (message.optString("type")) {
                "ping" -> JSONObject().put("type", "pong")
                // Fetched outside StubChats' lock: a slow site holds up this caller only.
                "link_preview" -> previews.preview(message.optString("url"))
                else -> rooms.handle(this, message)
            } ?: return
            if (requestId > 0) reply.put("request_id", requestId)
            send(reply)
            files.afterReply(this)
        }

        fun send(message: JSONObject) {
            val ws = webSocket ?: return
            when (val sealed = wire?.sealJson(message) ?: return) {
                is String -> ws.send(sealed)
                is ByteArray -> ws.send(sealed.toByteString())
            }
        }

        internal fun sendBin(ptype: Int, plain: ByteArray, streamId: Int) {
            val current = wire ?: return
            webSocket?.send(current.sealBin(ptype, plain, streamId).toByteString())
        }

        fun close(code: Int, reason: String) {
            webSocket?.close(code, reason)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            val set = connections[user.hash] ?: return
            if (set.remove(this) && set.isEmpty()) rooms.onPresence(user, online = false)
        }
    }

    internal companion object {
        const val PROTO = "DVeProto"

        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /** HKDF-SHA256 with the all-zero salt, one 32-byte block. */
        fun hkdf(ikm: ByteArray, info: String): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            val prk = mac.doFinal(ikm)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            return mac.doFinal(info.toByteArray(Charsets.UTF_8) + byteArrayOf(1))
        }
    }
}
