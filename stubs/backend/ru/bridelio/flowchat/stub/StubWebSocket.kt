// Stand-in (see FlowChatStubServer.kt): the chat WebSocket with the DVeProto handshake the app's
// WsDveSession speaks (plaintext dve_hello, X25519, HKDF-SHA256 per direction, AES-256-GCM text
// frames of wire v1.0), pushing {type:"connected"}, answering ping and request_id calls.
package ru.bridelio.flowchat.stub

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

class StubWebSocket(private val backend: FlowChatStubServer) {
    /** Chats per user hash; later jobs add what creates them. */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Messages per chat hash as stored; a resent client_message_id is stored once. */
    val messages = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Every frame the clients sent after the handshake, decrypted, in arrival order. */
    val received = LinkedBlockingQueue<JSONObject>()
    /** The user hash of each connection whose handshake completed, in order. */
    val connected = LinkedBlockingQueue<String>()

    fun upgrade(request: RecordedRequest): MockResponse {
        val user = backend.userForSession(FlowChatStubServer.cookies(request)["fc_session"])
            ?: request.requestUrl?.queryParameter("token")?.let(backend::userByHash)
            ?: return FlowChatStubServer.json(401, FlowChatStubServer.fail("unauthorized"))
        return MockResponse().withWebSocketUpgrade(Connection(user))
    }

    private inner class Connection(private val user: FlowChatStubServer.User) : WebSocketListener() {
        private val serverKey = X25519PrivateKeyParameters(SecureRandom())
        private var c2s: SecretKeySpec? = null
        private var s2c: SecretKeySpec? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val hello = JSONObject()
                .put("type", "dve_hello")
                .put("proto", PROTO)
                .put("v", 1)
                .put("offer", JSONArray().put("1.0"))
                .put("server_pk", b64(serverKey.generatePublicKey().encoded))
            webSocket.send(hello.toString())
        }

        /** Answers the client's close frame, as the protocol requires, which ends the connection. */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            if (frame == null) {
                webSocket.close(4001, "bad frame")
                return
            }
            if (c2s == null) {
                if (frame.optString("type") != "dve_client_ack" || frame.optString("proto") != PROTO) {
                    webSocket.close(4002, "handshake expected")
                    return
                }
                val shared = ByteArray(32)
                X25519Agreement().apply { init(serverKey) }.calculateAgreement(
                    X25519PublicKeyParameters(Base64.getDecoder().decode(frame.getString("client_pk"))), shared, 0,
                )
                c2s = SecretKeySpec(hkdf(shared, "$PROTO-v1/c2s"), "AES")
                s2c = SecretKeySpec(hkdf(shared, "$PROTO-v1/s2c"), "AES")
                send(webSocket, JSONObject().put("type", "connected").put("user_hash", user.hash))
                connected.add(user.hash)
                return
            }
            val message = runCatching { open(frame) }.getOrElse {
                webSocket.close(4003, "undecryptable frame")
                return
            }
            received.add(message)
            val requestId = message.optInt("request_id", -1)
            val reply = when (message.optString("type")) {
                "ping" -> JSONObject().put("type", "pong")
                "message" -> store(message)
                "get_chats" -> JSONObject().put("type", "chats").put("chats", JSONArray(chats[user.hash].orEmpty()))
                else -> if (requestId > 0) {
                    JSONObject().put("type", "error").put("message", "unsupported: ${message.optString("type")}")
                } else null
            } ?: return
            if (requestId > 0) reply.put("request_id", requestId)
            send(webSocket, reply)
        }

        /** Stores a sent message once per client_message_id and acks it with message_sent. */
        private fun store(message: JSONObject): JSONObject {
            val chatHash = message.optString("chat_hash")
            val tempId = message.optString("client_message_id").ifBlank { message.optString("temp_id") }
            val list = messages.getOrPut(chatHash) { java.util.Collections.synchronizedList(ArrayList()) }
            val stored = synchronized(list) {
                list.firstOrNull { it.optString("client_message_id") == tempId && tempId.isNotEmpty() }
                    ?: JSONObject(message.toString())
                        .put("message_hash", backend.token(8))
                        .put("sender_hash", user.hash)
                        .also { list.add(it) }
            }
            return JSONObject()
                .put("type", "message_sent")
                .put("chat_hash", chatHash)
                .put("temp_id", tempId)
                .put("client_message_id", tempId)
                .put("message_hash", stored.getString("message_hash"))
        }

        private fun open(frame: JSONObject): JSONObject {
            require(frame.optString("type") == "dve" && frame.optString("proto") == PROTO)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, c2s, GCMParameterSpec(128, Base64.getDecoder().decode(frame.getString("n"))))
            return JSONObject(String(cipher.doFinal(Base64.getDecoder().decode(frame.getString("c"))), Charsets.UTF_8))
        }

        private fun send(webSocket: WebSocket, message: JSONObject) {
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, s2c, GCMParameterSpec(128, iv))
            val ct = cipher.doFinal(message.toString().toByteArray(Charsets.UTF_8))
            webSocket.send(
                JSONObject().put("type", "dve").put("proto", PROTO).put("v", 1).put("n", b64(iv)).put("c", b64(ct)).toString(),
            )
        }
    }

    private companion object {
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
