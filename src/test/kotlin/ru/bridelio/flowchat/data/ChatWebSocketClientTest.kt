package ru.bridelio.flowchat.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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
import ru.bridelio.flowchat.stub.FlowChatStubServer

/**
 * The chat connection against the stub backend's DVeProto socket (binary wire 1.5, which the client
 * prefers): handshake, the `connected` push, replies matched to their caller by request_id, error
 * replies, pong staleness and reconnect, also after a socket that could not be opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatWebSocketClientTest {
    private lateinit var stub: FlowChatStubServer
    private lateinit var client: ChatWebSocketClient
    private lateinit var user: FlowChatStubServer.User

    @Before
    fun setUp() {
        startStub()
        val app = ApplicationProvider.getApplicationContext<Application>()
        client = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(app))
    }

    /** A stub with the same user; without a session cookie the socket authenticates by user hash. */
    private fun startStub(existing: FlowChatStubServer.User? = null) {
        stub = FlowChatStubServer(log = {}).start()
        user = existing?.also { stub.users[it.email] = it } ?: stub.addUser("me@x", "Me", "")
        System.setProperty("flowchat.server", stub.url)
    }

    @After
    fun tearDown() {
        client.release()
        runCatching { stub.stop() }
        System.clearProperty("flowchat.server")
    }

    private fun session() = SavedSession(user.id, user.hash, "Me", "me", user.email, "", "")

    private fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    private fun connected() = client.connectionState.value == WsConnectionState.Connected && client.isReady

    @Test
    fun repliesReachTheirOwnCallerByRequestIdAndErrorsThrow() = runBlocking {
        stub.socket.chats[user.hash] = mutableListOf(JSONObject().put("chat_hash", "c1").put("name", "Anna"))
        client.connect(session())
        waitFor { connected() }
        // The connected push fetched the chat list.
        waitFor { client.chats.value.map { it.chatHash } == listOf("c1") }
        // Interleaved calls: each caller gets the reply that carries its own request_id.
        val calls = (1..4).map { i ->
            async(Dispatchers.IO) { runCatching { client.sendRequest("no_such_command_$i", JSONObject()) } } to
                async(Dispatchers.IO) { client.refreshChats() }
        }
        calls.forEachIndexed { i, (unknown, chats) ->
            val error = unknown.await().exceptionOrNull()
            assertTrue(error is ApiException && error.message == "unsupported: no_such_command_${i + 1}")
            assertEquals("Anna", chats.await().single().name)
        }
    }

    @Test
    fun staleWithoutPongAndForcedReconnectHandshakesAgain() {
        client.connect(session())
        waitFor { connected() }
        // The ping loop starts from the handshake time, so a short silence limit is already over.
        Thread.sleep(50)
        assertTrue(client.isLikelyStale(maxSilenceMs = 10))
        assertFalse(client.isLikelyStale(maxSilenceMs = 60_000))

        client.forceReconnect("stale")
        assertEquals(WsConnectionState.Connecting, client.connectionState.value)
        assertFalse(client.isReady)
        waitFor { connected() }
        assertFalse(client.isLikelyStale(maxSilenceMs = 60_000))
    }

    @Test
    fun aSocketThatCannotBeOpenedIsTriedAgain() {
        // A server setting the socket request refuses: opening the socket throws.
        System.setProperty("flowchat.server", "bogus://nowhere")
        client.connect(session())
        waitFor { client.connectionState.value == WsConnectionState.Error }
        System.setProperty("flowchat.server", stub.url)
        waitFor(30_000) { connected() }
    }

    @Test
    fun droppedConnectionReconnectsButDisconnectStaysDown() {
        client.connect(session())
        waitFor { connected() }
        // The server goes away abruptly; the setting now names a live one with the same user.
        val old = stub
        startStub(user)
        runCatching { old.stop() }
        waitFor { client.connectionState.value != WsConnectionState.Connected }
        waitFor(30_000) { connected() }

        client.disconnect()
        assertEquals(WsConnectionState.Disconnected, client.connectionState.value)
        Thread.sleep(1_500)
        assertEquals(WsConnectionState.Disconnected, client.connectionState.value)
        assertFalse(client.isReady)
    }
}
