package ru.bridelio.flowchat.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
 * Chats between users, each on their own ChatWebSocketClient against the stub backend: what one
 * sends reaches the other members' sockets (messages, edits, reactions, receipts, typing,
 * deletes), history pages back oldest first, group and channel rights hold, nearby messages come
 * in through a gateway, link previews come from the page, scheduled messages go out when due, and
 * the client speaks the binary wire it prefers, files up and down included.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatMembersTest {
    private lateinit var stub: FlowChatStubServer
    private val clients = mutableListOf<ChatWebSocketClient>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        stub = FlowChatStubServer(log = {}).start()
        System.setProperty("flowchat.server", stub.url)
    }

    @After
    fun tearDown() {
        clients.forEach { it.release() }
        scope.cancel()
        runCatching { stub.stop() }
        System.clearProperty("flowchat.server")
    }

    private fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    /** A user with a connected client; the socket authenticates by user hash (no cookies). */
    private inner class Peer(name: String) {
        val user = stub.addUser("${name.lowercase()}@example.org", name, "")
        val client = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(ApplicationProvider.getApplicationContext<Application>()))
        val pushes = CopyOnWriteArrayList<JSONObject>()

        init {
            clients += client
            scope.launch(start = CoroutineStart.UNDISPATCHED) { client.pushEvents.collect { pushes += it } }
            client.connect(SavedSession(user.id, user.hash, name, name.lowercase(), user.email, "", ""))
            waitFor { client.isReady && client.connectionState.value == WsConnectionState.Connected }
        }

        fun push(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            waitFor { pushes.any { it.optString("type") == type && match(it) } }
            return pushes.first { it.optString("type") == type && match(it) }
        }

        suspend fun send(chatHash: String, text: String, tempId: String): String {
            client.sendChatMessage(chatHash, text, emptyList(), null, tempId, false, null, true)
            return push("message_sent") { it.optString("temp_id") == tempId }.getString("message_hash")
        }
    }

    @Test
    fun directMessagesReachThePeerAndHistoryPagesBackOldestFirst() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val chat = alice.client.createChat(bob.user.hash)
        assertEquals("Bob", chat.name)

        alice.send(chat.chatHash, "one", "t1")
        val pushed = bob.push("new_message")
        assertEquals("one", pushed.getString("message"))
        assertEquals(alice.user.hash, pushed.getString("sender_hash"))
        // The message came from a chat Bob's list did not have yet, so his client reloaded it.
        waitFor { bob.client.chats.value.any { it.chatHash == chat.chatHash && it.name == "Alice" && it.unreadCount == 1 } }

        alice.send(chat.chatHash, "two", "t2")
        alice.send(chat.chatHash, "three", "t3")
        val newest = bob.client.loadMessages(chat.chatHash, limit = 2, offset = 0)
        assertEquals(listOf("two", "three"), newest.messages.map { it.text })
        assertTrue(newest.hasMore)
        val older = bob.client.loadMessages(chat.chatHash, limit = 2, offset = 2)
        assertEquals(listOf("one"), older.messages.map { it.text })
        assertFalse(older.hasMore)
        assertTrue(older.messages.single().let { !it.isOutgoing && it.senderHash == alice.user.hash })

        // Someone outside the chat reads nothing of it.
        val carol = Peer("Carol")
        val refused = runCatching { carol.client.loadMessages(chat.chatHash) }.exceptionOrNull()
        assertEquals("not_member", refused?.message)
    }

    @Test
    fun editsReactionsReceiptsTypingAndDeletesReachTheOtherMember() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val chat = alice.client.createChat(bob.user.hash).chatHash
        val hash = alice.send(chat, "hello", "t1")

        bob.client.sendMessageReaction(chat, hash, "👍")
        val reactions = alice.push("message_reaction_update").getJSONArray("reactions")
        assertEquals(bob.user.hash, reactions.getJSONObject(0).getJSONArray("user_hashes").getString(0))

        alice.client.editMessage(chat, hash, "hello again")
        assertEquals("hello again", bob.push("message_edited").getString("message"))

        bob.client.markIncomingMessagesRead(chat, listOf(hash))
        assertEquals(hash, alice.push("message_read").getJSONArray("message_hashes").getString(0))

        alice.client.sendTyping(chat, true)
        assertEquals(alice.user.hash, bob.push("typing") { it.optBoolean("is_typing") }.getString("user_hash"))

        // Bob may not delete Alice's message for everyone; she may.
        bob.client.deleteMessage(chat, hash, "everyone")
        assertEquals("forbidden", bob.push("message_action_error").getString("error"))
        alice.client.deleteMessage(chat, hash, "everyone")
        bob.push("message_deleted") { it.optString("message_hash") == hash }
        assertTrue(bob.client.loadMessages(chat).messages.isEmpty())
    }

    @Test
    fun groupMembersSeeEachOtherAndOnlyChannelAdminsPost() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val group = alice.client.createGroup("Team")
        assertEquals("Team", group.name)
        assertTrue(alice.client.groupAddMember(group.chatHash, bob.user.hash))
        waitFor { bob.client.chats.value.any { it.chatHash == group.chatHash && it.isGroup } }
        assertEquals(
            mapOf(alice.user.hash to "owner", bob.user.hash to "member"),
            bob.client.getGroupMembers(group.chatHash).associate { it.userHash to it.role },
        )
        // A plain member adds no one.
        val carol = Peer("Carol")
        assertEquals("forbidden", runCatching { bob.client.groupAddMember(group.chatHash, carol.user.hash) }.exceptionOrNull()?.message)

        bob.send(group.chatHash, "hi team", "b1")
        assertEquals("hi team", alice.push("new_message") { it.optString("chat_hash") == group.chatHash }.getString("message"))

        val channel = alice.client.createChannel("News")
        assertTrue(alice.client.groupAddMember(channel.chatHash, bob.user.hash))
        bob.client.sendChatMessage(channel.chatHash, "may I?", emptyList(), null, "b2", false, null, true)
        assertEquals("channel_read_only", bob.push("message_action_error") { it.optString("temp_id") == "b2" }.getString("error"))
        assertTrue(alice.client.loadMessages(channel.chatHash).messages.isEmpty())
    }

    @Test
    fun aNearbyMessageRelayedByAGatewayReachesTheChatOnce() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val carol = Peer("Carol")
        val chat = carol.client.createChat(alice.user.hash).chatHash
        // Bob has internet and relays what Alice wrote offline to her chat with Carol.
        assertTrue(bob.client.sendNearbyGatewayMessage(chat, alice.user.hash, "via bluetooth", "ble-1"))
        val pushed = carol.push("new_message")
        assertEquals(alice.user.hash to "via bluetooth", pushed.getString("sender_hash") to pushed.getString("message"))
        assertTrue(bob.client.sendNearbyGatewayMessage(chat, alice.user.hash, "via bluetooth", "ble-1"))
        assertEquals(1, carol.client.loadMessages(chat).messages.size)
        // No one outside the chat is relayed into it.
        assertFalse(bob.client.sendNearbyGatewayMessage(chat, bob.user.hash, "me too", "ble-2"))
    }

    @Test
    fun aLinkPreviewIsReadFromThePageItself() = runBlocking {
        val site = MockWebServer().apply {
            enqueue(
                MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                    """<html><head><title>Fallback</title><meta property="og:title" content="Tea &amp; cakes">""" +
                        """<meta name="description" content="Open daily"><meta property="og:image" content="/cake.png"></head></html>""",
                ),
            )
            enqueue(MockResponse().setResponseCode(404))
            start()
        }
        val alice = Peer("Alice")
        val preview = alice.client.fetchLinkPreview(site.url("/menu").toString())
        assertEquals(listOf("Tea & cakes", "Open daily", site.url("/cake.png").toString()), listOf("title", "description", "image").map(preview::getString))
        assertFalse(alice.client.fetchLinkPreview(site.url("/gone").toString()).optBoolean("ok"))
        site.shutdown()
    }

    @Test
    fun aScheduledMessageArrivesWhenDueAndACancelledOneNever() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val chat = alice.client.createChat(bob.user.hash).chatHash
        val now = System.currentTimeMillis() / 1000
        val kept = alice.client.scheduleMessageOnServer(chat, "later", emptyList(), null, now + 2)
        val dropped = alice.client.scheduleMessageOnServer(chat, "never", emptyList(), null, now + 2)
        assertEquals(2, alice.client.listScheduledMessages(chat).length())
        assertTrue(alice.client.cancelScheduledMessage(dropped))
        assertEquals(kept, alice.client.listScheduledMessages(null).getJSONObject(0).getLong("id"))

        assertEquals("later", bob.push("new_message").getString("message"))
        Thread.sleep(500)
        assertEquals(listOf("later"), bob.client.loadMessages(chat).messages.map { it.text })
    }

    @Test
    fun theClientSpeaksTheBinaryWireItPrefersAndMovesFilesOverIt() = runBlocking {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        assertTrue(alice.client.isDveBinary)
        assertEquals(listOf("1.5", "1.5"), listOf(stub.socket.selectedWires.poll(), stub.socket.selectedWires.poll()))
        // App JSON rides the binary frames both ways.
        assertTrue(alice.client.refreshChats().isEmpty())

        val blob = ByteArray(600_000) { (it % 251).toByte() }
        val url = alice.client.uploadEncryptedFileBytes(blob, "blob.bin", {}, "application/octet-stream", 0)
        stub.sessions["alice-session"] = alice.user.hash
        val fetched = OkHttpClient().newCall(Request.Builder().url(url).header("Cookie", "fc_session=alice-session").build())
            .execute().use { it.body!!.bytes() }
        assertArrayEquals(blob, fetched)

        // Bob gets it over the socket once a message of their chat carries it: streamed, and in slices.
        val chat = alice.client.createChat(bob.user.hash).chatHash
        alice.client.sendChatMessage(chat, "", listOf(url), null, "f1", false, null, true)
        val hash = bob.push("new_message").getString("message_hash")
        val dest = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "blob.bin")
        assertArrayEquals(blob, bob.client.downloadChatMediaToFile(dest, url, chat, hash).readBytes())
        assertArrayEquals(blob, bob.client.downloadAttachmentBytes(chat, hash, url))
        val carol = Peer("Carol")
        assertEquals("not_member", runCatching { carol.client.downloadAttachmentBytes(chat, hash, url) }.exceptionOrNull()?.message)
    }
}
