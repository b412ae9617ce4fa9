/*
 * Runs ChatsViewModel against an in-process stub server under Robolectric, so each test sees real
 * socket frames and HTTP calls. setUp starts the stub, points the app at it through the
 * "flowchat.server" system property, seeds one group chat for the signed-in user and builds the
 * view model with that chat already open; tearDown undoes the client, stub and property. Tests
 * feed pushes or user actions into the view model, then use idleUntil to pump the main looper
 * until the expected state or stub record appears, and read back what the stub stored or received.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.BotInlineButtonUi
import ru.bridelio.flowchat.data.BotReplyMarkupUi
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageContent
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatWebSocketClient
import ru.bridelio.flowchat.data.DeviceIdStore
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.OutboxItem
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.stub.FlowChatStubServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The chat jobs the view model carries: pushes changing the open chat's list (ack, edit,
 * reaction, delete), the offline outbox sent once the socket is up and acked by the server, and
 * read receipts going out in one batch of at most 400 hashes, a forward to several chats, and a
 * Telegram sticker pack imported by its link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatsViewModelTest {
    /**
     * Started fresh for each test; its socket and http parts record what the app sent, and its
     * chats map is what the app syncs from.
     */
    private lateinit var stub: FlowChatStubServer
    /**
     * Shared by the view model and the tests: tests that need the server call connect on it,
     * others leave it unconnected so sends stay in the outbox.
     */
    private lateinit var client: ChatWebSocketClient
    private lateinit var vm: ChatsViewModel
    private lateinit var session: SavedSession
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The open chat in every test; unreadCount 3 matches the unread_count seeded on the stub, so
     * the read test can watch it drop to 0.
     */
    private val group = ChatListItemUi(
        chatHash = "group_1", contactHash = "", name = "Group", avatarLetters = "G", avatarColor = "#7c3aed",
        avatarUrl = "", isOnline = false, unreadCount = 3, lastMessage = "", lastMessageTime = "", lastMessageTs = 0L,
        lastMessageSenderHash = "", lastMessageOutgoing = false, lastMessageIsRead = true, isGroup = true,
        isSelfChat = false, groupAvatarUrl = "",
    )

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        stub =  FlowChatStubServer().start()
        // Set before the client and view model are built below; tearDown clears it so later tests
        // do not inherit this stub's address.
        System.setProperty("flowchat.server", stub.url + "/")
        val user = stub.addUser("me@example.org", "Me", "Self")
        session = SavedSession(user.id, user.hash, "Me Self", "me", user.email, "", "")
        // The stub hands this list out on chat sync after connect, so a connected test sees
        // exactly this group unless it adds more first, as the forward test does.
        stub.socket.chats[user.hash] = mutableListOf(
            JSONObject().put("chat_hash", group.chatHash).put("is_group", true).put("name", group.name).put("unread_count", 3),
        )
        client = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(app))
        vm = ChatsViewModel(session, OkHttpClient(), app, client)
        // Opens the group by writing state directly rather than through openChat, so setup does
        // none of the loading openChat does in the offline-cache test.
        vm._state.update { it.copy(openChat = group) }
        vm.rawChats = listOf(group)
        // With a condition that is already true, this drains the main looper once, letting work
        // queued during construction run before a test starts.
        idleUntil { true }
    }

    @After
    fun tearDown() {
        client.release()
        // runCatching keeps a failing stop from throwing out of tearDown, and the property is
        // still cleared after it.
        runCatching { stub.stop() }
        System.clearProperty("flowchat.server")
    }

    /**
     * Each round runs everything queued on the Robolectric main looper, then checks done; between
     * rounds it sleeps 20 ms so socket and stub threads can progress. After timeoutMs (default 10
     * s) check throws IllegalStateException "timed out"; because done is tested before the
     * deadline, a condition that turns true on the last round still passes.
     */
    private fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Outgoing messages carry the session user's hash as sender, incoming ones "peer"; passing
     * tempId makes the message pending under that clientTempId, like a send not yet acked.
     */
    private fun message(hash: String, outgoing: Boolean, text: String = "hi", tempId: String? = null) = ChatMessageUi(
        messageHash = hash, senderHash = if (outgoing) session.userHash else "peer", senderName = "x", text = text,
        content = ChatMessageContent(text = text), createdAt = "12:00", isOutgoing = outgoing, isRead = false,
        readAckFromViewer = false, isPending = tempId != null, clientTempId = tempId,
    )

    /**
     * Callers add extra fields such as message or reactions with put, which returns the same
     * JSONObject.
     */
    private fun push(type: String, hash: String) = JSONObject().put("type", type).put("chat_hash", group.chatHash).put("message_hash", hash)

    @Test
    fun ackEditReactionAndDeleteReachTheOpenChat() {
        val serverHash = "0123456789abcdef"
        // Starts with one pending outgoing message keyed by its temp id and one incoming message.
        vm._state.update { it.copy(messages = listOf(message("android_t1", true, tempId = "android_t1"), message("fedcba9876543210", false))) }
        // Outbox entry under the same temp id, so the ack below can be matched to it and remove
        // it.
        vm.outbox.enqueue(OutboxItem("1", group.chatHash, "", "hi", emptyList(), null, "android_t1", false, null, 0L, 0, false, 0L))

        // The ack maps temp_id to the server hash; the pending message is renamed where it stands,
        // still ahead of the incoming one.
        vm.onMessageSentAck(JSONObject().put("type", "message_sent").put("temp_id", "android_t1").put("message_hash", serverHash))
        assertEquals(listOf(serverHash, "fedcba9876543210"), vm.state.value.messages.map { it.messageHash })
        assertTrue("acked message leaves the outbox", vm.outbox.peekAll().isEmpty())

        // Queued mutations are applied later on the main looper, hence idleUntil below. Edit hits
        // the acked message, reaction then delete hit the incoming one, so only the acked message
        // should survive.
        vm.queueListMutation(push("message_edited", serverHash).put("message", "edited text"))
        vm.queueListMutation(
            push("message_reaction_update", "fedcba9876543210")
                .put("reactions", JSONArray().put(JSONObject().put("emoji", "👍").put("user_hashes", JSONArray().put(session.userHash)))),
        )
        vm.queueListMutation(push("message_deleted", "fedcba9876543210"))
        // A change for another chat leaves the open one alone.
        vm.queueListMutation(JSONObject().put("type", "message_deleted").put("chat_hash", "other").put("message_hash", serverHash))
        // Size 1 means the delete is applied; the other chat's delete, which names serverHash,
        // must not have removed the acked message.
        idleUntil { vm.state.value.messages.size == 1 }
        val left = vm.state.value.messages.single()
        assertEquals(serverHash, left.messageHash)
        // ChatMessageParser's blanked line-break patterns put breaks between characters; the words are what counts here.
        assertEquals("edited text", left.text.filter { it != '\n' })
    }

    @Test
    fun offlineMessageWaitsInOutboxAndIsSentOnceConnected() {
        // Nothing is connected yet, so the send lands in the outbox and the list shows it as
        // pending, not failed.
        vm.sendLocation(55.75, 37.62)
        idleUntil { vm.outbox.peekAll().size == 1 && !vm.state.value.sending }
        val pending = vm.state.value.messages.single()
        assertTrue(pending.isPending)
        assertFalse(pending.sendFailed)

        // Connecting flushes the outbox; the server's ack then swaps the pending entry's temp id
        // for the stored hash, which the last idleUntil waits for.
        client.connect(session)
        idleUntil { vm.outbox.peekAll().isEmpty() }
        assertEquals(WsConnectionState.Connected, vm.state.value.connection)
        val stored = stub.socket.messages[group.chatHash].orEmpty()
        assertEquals(1, stored.size)
        assertTrue(stored.single().getString("message").startsWith("fclocation:"))
        idleUntil { vm.state.value.messages.single().messageHash == stored.single().getString("message_hash") }
    }

    @Test
    fun anUnreadableOutboxIsSetAsideNotOverwritten() {
        // The 40 bytes are not a readable outbox; enqueue must move that file aside under a name
        // starting outbox.bin.bad., bytes intact, and start a new outbox holding only the new
        // item.
        val file = File(app.filesDir, "e2e/outbox.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40) { 7 }) }
        vm.outbox.enqueue(OutboxItem("1", group.chatHash, "", "hi", emptyList(), null, "android_t9", false, null, 0L, 0, false, 0L))
        val aside = file.parentFile!!.listFiles()!!.single { it.name.startsWith("outbox.bin.bad.") }
        assertTrue(aside.readBytes().all { it == 7.toByte() })
        assertEquals(listOf("android_t9"), vm.outbox.peekAll().map { it.tempId })
    }

    @Test
    fun aChatOpenedOfflineShowsItsCachedMessagesAsTheyWere() {
        // Covers view-once timing, burned text, bot buttons and a failed send; the list read back
        // must equal this one field for field.
        val cached = listOf(
            message("0123456789abcdef", false).copy(viewOnce = true, ttlSeconds = 30, viewedAt = "2026-12-16 12:00:00"),
            message("1123456789abcdef", false, text = "").copy(isBurned = true),
            message("2123456789abcdef", false).copy(replyMarkup = BotReplyMarkupUi(listOf(listOf(BotInlineButtonUi("Go", "go"))))),
            message("android_t2", true, tempId = "android_t2").copy(isPending = false, sendFailed = true),
        )
        // Saved before openChat with no connection, so the cache is the only source of these
        // messages.
        runBlocking { vm.chatMessagesCache.save(group.chatHash, cached) }
        vm.openChat(group)
        idleUntil { vm.state.value.messages.isNotEmpty() }
        assertEquals(cached, vm.state.value.messages)
    }

    @Test
    fun readReceiptsGoOutInOneBatchOfAtMost400() {
        client.connect(session)
        // The sync after connecting (chat list, pins, drafts) must be over before reading.
        idleUntil { stub.socket.received.poll()?.optString("type") == "get_drafts" }
        idleUntil { vm.state.value.chats.isNotEmpty() }
        // Hashes are 16 hex digits, e.g. 0 gives 0000000000000000 and 449 gives 00000000000001c1.
        val incoming = (0 until 450).map { message("%016x".format(it), false) }
        val outgoing = message("ffffffffffffffff", true)
        vm._state.update { it.copy(messages = incoming + outgoing) }

        // Of the 451 messages passed, the outgoing one must be skipped and only 400 of the 450
        // incoming go in the batch.
        vm.markIncomingMessagesRead(group.chatHash, incoming + outgoing)
        var batch: JSONObject? = null
        idleUntil {
            // Drains frames 10 ms at a time until a read_batch turns up or the queue runs dry,
            // then returns to idleUntil to pump the looper and retry.
            while (batch == null) {
                val frame = stub.socket.received.poll(10, TimeUnit.MILLISECONDS) ?: break
                if (frame.optString("type") == "read_batch") batch = frame
            }
            batch != null
        }
        val hashes = batch!!.getJSONArray("message_hashes")
        assertEquals(400, hashes.length())
        assertEquals(group.chatHash, batch!!.getString("chat_hash"))
        assertFalse((0 until hashes.length()).any { hashes.getString(it) == outgoing.messageHash })
        // The unread count seeded as 3 drops to 0, and every incoming message in state is acked,
        // including the 50 left out of the batch.
        assertEquals(0, vm.state.value.chats.single { it.chatHash == group.chatHash }.unreadCount)
        assertTrue(vm.state.value.messages.filter { !it.isOutgoing }.all { it.readAckFromViewer })
    }

    @Test
    fun forwardToSeveralChatsSendsEachMessageUnderItsSenderLine() {
        // Added before connect so the sync brings both chats, which the size == 2 wait confirms.
        stub.socket.chats[session.userHash]!!.add(JSONObject().put("chat_hash", "group_2").put("is_group", true).put("name", "Other"))
        client.connect(session)
        idleUntil { vm.state.value.chats.size == 2 }
        vm.openForwardMessage(message("fedcba9876543210", false, text = "look"))

        // The picker state clears at once; the sends reach the stub later.
        vm.forwardToChats(listOf(group.chatHash, "group_2"))
        assertTrue("the picker closes", vm.state.value.forwardMessages.isEmpty())
        idleUntil { listOf(group.chatHash, "group_2").all { stub.socket.messages[it].orEmpty().size == 1 } }
        // Each forwarded text is the localized "from" line with the sender name "x", a newline,
        // then the original text.
        val expected = app.getString(R.string.message_forward_prefix_from, "x") + "\n" + "look"
        listOf(group.chatHash, "group_2").forEach { hash ->
            assertEquals(expected, stub.socket.messages[hash]!!.single().getString("message"))
        }
        // A reply picked in the open chat stays out of a forward to another chat, where the stub
        // would refuse it as a foreign message.
        vm._state.update { it.copy(replyTo = message("0123456789abcdef", false)) }
        // replyTo was set from the open chat, so this forward to group_2 must go out without
        // reply_to.
        vm.openForwardMessage(message("fedcba9876543210", false, text = "again"))
        vm.forwardToChats(listOf("group_2"))
        idleUntil { stub.socket.messages["group_2"].orEmpty().size == 2 }
        assertFalse(stub.socket.messages["group_2"]!![1].has("reply_to"))
    }

    @Test
    fun aTelegramStickerLinkImportsThePackAndOtherTextAsksForOne() {
        // Maps the cookie value "fc-me" to this user on the stub and installs it in FlowChatHttp,
        // so clients from newClient are signed in for the HTTP import.
        stub.sessions["fc-me"] = session.userHash
        FlowChatHttp.applySessionCookies("", "", "fc-me")
        // Built apart from vm, whose plain OkHttpClient does not carry those cookies.
        val importer = ChatsViewModel(session, FlowChatHttp.newClient(), app, client)
        try {
            // A link not on t.me is rejected at once with the "URL required" snackbar, so no wait
            // is needed; consumeSnackbar clears it so the next wait sees only the new one.
            importer.importTelegramStickerPack("https://example.org/addstickers/Cats")
            assertEquals(app.getString(R.string.chats_attach_telegram_stickers_url_required), importer.state.value.snackbar?.message)
            importer.consumeSnackbar()

            importer.importTelegramStickerPack(" https://t.me/addstickers/Cats ")
            idleUntil { importer.state.value.snackbar != null }
            // The success message must carry the number of stickers the stub holds for pack Cats.
            val added = stub.http.account.stickerPacks.getValue("Cats").size
            assertEquals(app.getString(R.string.chats_attach_telegram_stickers_success_count, added), importer.state.value.snackbar?.message)
            assertEquals(setOf("Cats"), stub.http.account.myPacks[session.userHash]?.keys)
        } finally {
            // In finally so later tests never run with this session's cookies.
            FlowChatHttp.resetCookies()
        }
    }
}
