package ru.bridelio.flowchat.data

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The chat connection against a local DVeProto 1.0 server: handshake, the `connected` push,
 * request/response matching by request_id, error replies, pong staleness and reconnect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatWebSocketClientTest {
    private lateinit var server: MockWebServer
    private lateinit var client: ChatWebSocketClient
    private val fromClient = LinkedBlockingQueue<JSONObject>()
    private val sockets = LinkedBlockingQueue<Pair<WebSocket, Keys>>()

    class Keys(val c2s: ByteArray, val s2c: ByteArray)

    private val session = SavedSession(1, "me_hash", "Me", "me", "me@x", "fc1", "sec1")

    @Before
    fun setUp() {
        startServer(0)
        val app = ApplicationProvider.getApplicationContext<Application>()
        client = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(app))
    }

    private fun startServer(port: Int) {
        server = MockWebServer()
        repeat(4) { server.enqueue(MockResponse().withWebSocketUpgrade(DveServer())) }
        server.start(port)
        System.setProperty("flowchat.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        client.release()
        // Shutting down with upgraded sockets open times out waiting for them; the sockets close.
        runCatching { server.shutdown() }
        System.clearProperty("flowchat.server")
    }

    /** One server connection: hello, then decrypt each frame the client seals. */
    private inner class DveServer : WebSocketListener() {
        private val priv = X25519PrivateKeyParameters(SecureRandom())
        private var keys: Keys? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val pk = Base64.encodeToString(priv.generatePublicKey().encoded, Base64.NO_WRAP)
            webSocket.send(JSONObject().put("type", "dve_hello").put("proto", "DVeProto").put("server_pk", pk).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = JSONObject(text)
            if (o.optString("type") == "dve_client_ack") {
                val shared = ByteArray(32)
                X25519Agreement().apply { init(priv) }.calculateAgreement(
                    X25519PublicKeyParameters(Base64.decode(o.getString("client_pk"), Base64.DEFAULT)), shared, 0,
                )
                val k = Keys(hkdf(shared, "DVeProto-v1/c2s"), hkdf(shared, "DVeProto-v1/s2c"))
                keys = k
                sockets.add(webSocket to k)
                return
            }
            val k = keys ?: return
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k.c2s, "AES"), GCMParameterSpec(128, Base64.decode(o.getString("n"), Base64.DEFAULT)))
            fromClient.add(JSONObject(String(c.doFinal(Base64.decode(o.getString("c"), Base64.DEFAULT)))))
        }
    }

    private fun hkdf(ikm: ByteArray, info: String): ByteArray {
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, ByteArray(32), info.toByteArray())) }.generateBytes(out, 0, 32)
        return out
    }

    private fun push(ws: Pair<WebSocket, Keys>, payload: JSONObject) {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ws.second.s2c, "AES"), GCMParameterSpec(128, iv))
        val ct = c.doFinal(payload.toString().toByteArray())
        ws.first.send(
            JSONObject().put("type", "dve").put("proto", "DVeProto").put("v", 1)
                .put("n", Base64.encodeToString(iv, Base64.NO_WRAP)).put("c", Base64.encodeToString(ct, Base64.NO_WRAP)).toString(),
        )
    }

    private fun nextFrame(type: String): JSONObject {
        while (true) {
            val f = fromClient.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no '$type' frame")
            if (f.optString("type") == type) return f
        }
    }

    private fun connectAndHandshake(): Pair<WebSocket, Keys> {
        client.connect(session)
        val ws = sockets.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no handshake")
        push(ws, JSONObject().put("type", "connected"))
        // Connected triggers the chat list request.
        val getChats = nextFrame("get_chats")
        push(ws, JSONObject().put("request_id", getChats.getInt("request_id")).put("chats", org.json.JSONArray()))
        waitFor { client.connectionState.value == WsConnectionState.Connected }
        return ws
    }

    private fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    @Test
    fun repliesReachTheirOwnCallerByRequestIdAndErrorsThrow() = runBlocking {
        val ws = connectAndHandshake()
        assertTrue(client.isReady)
        val first = async(kotlinx.coroutines.Dispatchers.IO) { client.fetchLinkPreview("https://a.example") }
        val firstFrame = nextFrame("link_preview")
        val second = async(kotlinx.coroutines.Dispatchers.IO) { client.fetchLinkPreview("https://b.example") }
        val secondFrame = nextFrame("link_preview")
        assertEquals("https://b.example", secondFrame.getString("url"))
        // Answered in reverse order: each caller still gets the reply carrying its request_id.
        push(ws, JSONObject().put("request_id", secondFrame.getInt("request_id")).put("title", "B"))
        push(ws, JSONObject().put("request_id", firstFrame.getInt("request_id")).put("title", "A"))
        assertEquals("A", first.await().getString("title"))
        assertEquals("B", second.await().getString("title"))

        val failing = async(kotlinx.coroutines.Dispatchers.IO) { runCatching { client.getDrafts() } }
        val draftsFrame = nextFrame("get_drafts")
        push(ws, JSONObject().put("type", "error").put("request_id", draftsFrame.getInt("request_id")).put("message", "denied"))
        val error = failing.await().exceptionOrNull()
        assertTrue(error is ApiException && error.message == "denied")
    }

    @Test
    fun staleWithoutPongAndForcedReconnectHandshakesAgain() {
        connectAndHandshake()
        // The ping loop starts from the handshake time, so a short silence limit is already over.
        Thread.sleep(50)
        assertTrue(client.isLikelyStale(maxSilenceMs = 10))
        assertFalse(client.isLikelyStale(maxSilenceMs = 60_000))

        client.forceReconnect("stale")
        val ws2 = sockets.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no second connection")
        push(ws2, JSONObject().put("type", "connected"))
        waitFor { client.connectionState.value == WsConnectionState.Connected }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun droppedConnectionReconnectsButDisconnectStaysDown() {
        connectAndHandshake()
        // The server goes away abruptly; the setting now names a live one.
        val old = server
        startServer(0)
        runCatching { old.shutdown() }
        val ws2 = sockets.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no reconnect after the drop")
        push(ws2, JSONObject().put("type", "connected"))
        waitFor { client.connectionState.value == WsConnectionState.Connected }

        client.disconnect()
        assertEquals(WsConnectionState.Disconnected, client.connectionState.value)
        Thread.sleep(1_500)
        assertEquals(null, sockets.poll())
    }
}
