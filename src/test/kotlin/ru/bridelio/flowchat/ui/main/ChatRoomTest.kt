package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Region
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.LoginSteps
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.ChatFileCrypto
import ru.bridelio.flowchat.data.ChatLocationCodec
import ru.bridelio.flowchat.data.ChatMessageContent
import ru.bridelio.flowchat.data.ChatMessageParser
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatMessagesCache
import ru.bridelio.flowchat.data.ChatWebSocketClient
import ru.bridelio.flowchat.data.DeviceIdStore
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.PlaybackMediaKind
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubChats
import ru.bridelio.flowchat.ui.components.MediaPermissions
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.components.MessengerBubbleShape
import ru.bridelio.flowchat.ui.components.TelegramBubbleShape

/**
 * The chat room as the signed-in app shows it: a chat tapped in the Chats list opens its room with
 * the chat's messages (here from the app's message cache), and text typed into the composer and
 * sent reaches the backend as a message of that chat. A double tap on a message reacts to it; the
 * paper clip attaches photos and files (the pickers' results given through the activity); a long
 * press on send sets view-once or schedules the message. A long-pressed row's menu pins it, the
 * server's folders show over the list, and leaving a group from its info leaves it on the server.
 * Scrolling up loads older history; a received view-once message reads until the room closes; the
 * list's unread badge counts each message once and starts from zero once the chat is read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class ChatRoomTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = AppHost.forgetSession(ApplicationProvider.getApplicationContext())

    /** Signs [email] in with the chat [chat] (its message in the app's cache), opens the room and runs [block]. */
    private fun inRoom(email: String, chat: String, block: (ActivityScenario<Activity>) -> Unit) {
        // The HTTP calls (photo uploads) carry the session's fc_session cookie.
        val user = signedIn(email, "room-$email")
        backend.socket.chats[user.hash] = mutableListOf(
            JSONObject().put("chat_hash", chat).put("is_group", true).put("name", "Room Group").put("last_message", "Привет из кэша"),
        )
        // The server holds the cached message too, so the history page that replaces the cache keeps it.
        backend.socket.messages[chat] = mutableListOf(
            JSONObject().put("message_hash", CACHED).put("chat_hash", chat).put("sender_hash", "peer").put("sender_name", "Peer")
                .put("message", "Привет из кэша").put("photos", JSONArray()).put("created_at", "2026-12-16 12:00:00").put("reactions", JSONArray()),
        )
        runBlocking {
            val cached = ChatMessageUi(
                messageHash = CACHED, senderHash = "peer", senderName = "Peer",
                text = "Привет из кэша", content = ChatMessageContent(text = "Привет из кэша"), createdAt = "12:00",
                dayYmd = "2026-12-16", isOutgoing = false, isRead = true,
            )
            ChatMessagesCache(context).save(chat, listOf(cached))
        }
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Room Group").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Room Group").performClick()
            // The room shows the chat's message; the list row's preview is gone with the list.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Привет из кэша").fetchSemanticsNodes().size == 1 }
            block(scenario)
        }
    }

    @Test
    fun messagesFromTheOtherMemberShowAsWritten() = withPeer("reader@example.org", "Writer") { peer, chat ->
        runBlocking { peer.sendChatMessage(chat, "Привет, мир", emptyList(), null, "t1", false, null, true) }
        // The chat list's row previews the text as it was written.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Привет, мир").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Writer Peer").onFirst().performClick()
        // In the room (the list is gone) the bubble holds the text as one line.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Привет, мир").fetchSemanticsNodes().size == 1 }

        // A file the other member sends, encrypted and uploaded as the app does, shows as a file row.
        val plain = "notes of the meeting".toByteArray()
        val blob = ChatFileCrypto.encryptBlob(plain)
        val line = runBlocking {
            val url = peer.uploadEncryptedFileBytes(blob.ciphertext, "notes.txt", {}, "text/plain", 0)
            ChatFileCrypto.buildFcFileLine(ChatFileCrypto.fileMetaJson(url, "notes.txt", "text/plain", plain.size.toLong(), blob.keyB64, blob.ivB64))
        }
        runBlocking { peer.sendChatMessage(chat, line, emptyList(), null, "t2", false, null, true) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isNotEmpty() }
        // A tap on its row downloads it: decrypted, it lands in Downloads (Robolectric's media store;
        // the row is there before its bytes).
        compose.onNodeWithText("notes.txt").performSemanticsAction(SemanticsActions.OnClick)
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val saved = {
            context.contentResolver.query(downloads, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                ?.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.firstOrNull { it.second == "notes.txt" } }
                ?.let { (id, _) -> runCatching { context.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))?.use { it.readBytes() } }.getOrNull() }
        }
        awaitMainLooper { saved()?.contentEquals(plain) == true }
    }

    /**
     * What the other member sends: a link shows the preview the backend reads from its page and opens
     * once confirmed, a video file opens the player activity, a voice message plays and a location
     * opens a map.
     */
    @Test
    fun linkPreviewVideoPlayerAndVoicePlayback() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val page = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "text/html").setBody("<title>Preview Page Title</title>")
            }
        }
        withPeer("viewer@example.org", "Sender") { peer, chat ->
            runBlocking {
                val video = ChatFileCrypto.encryptBlob(ByteArray(64))
                val videoUrl = peer.uploadEncryptedFileBytes(video.ciphertext, "clip.mp4", {}, "video/mp4", 0)
                peer.sendChatMessage(chat, "[page](${page.url("/page")})", emptyList(), null, "t1", false, null, true)
                peer.sendChatMessage(chat, ChatFileCrypto.buildFcFileLine(ChatFileCrypto.fileMetaJson(videoUrl, "clip.mp4", "video/mp4", 64, video.keyB64, video.ivB64)), emptyList(), null, "t2", false, null, true)
                val voice = ChatFileCrypto.encryptBlob(ByteArray(64))
                val voiceUrl = peer.uploadEncryptedFileBytes(voice.ciphertext, "voice.ogg", {}, "audio/ogg", 0)
                peer.sendChatMessage(chat, ChatFileCrypto.buildFcVoiceLine(voiceUrl, "audio/ogg", voice.ivB64, voice.keyB64, 1000), emptyList(), null, "t3", false, null, true)
                peer.sendChatMessage(chat, ChatLocationCodec.buildLine(55.75, 37.62), emptyList(), null, "t4", false, null, true)
            }
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Sender Peer").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Sender Peer").onFirst().performClick()

            compose.waitUntil(15_000) { compose.onAllNodesWithText("Preview Page Title").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Preview Page Title").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(5_000) { compose.onAllNodesWithText(context.getString(R.string.external_link_title)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(context.getString(R.string.external_link_open)).performClick()
            assertEquals(page.url("/page").toString(), shadowOf(context).nextStartedActivity.dataString)

            compose.onNodeWithText("clip.mp4").performSemanticsAction(SemanticsActions.OnClick)
            val started = requireNotNull(shadowOf(context).nextStartedActivity)
            assertEquals(ChatVideoPlayerActivity::class.java.name, started.component?.className)
            // The player runs (ExoPlayer need not decode here); it is closed again, since its spinner
            // would keep Compose from idling.
            val player = Robolectric.buildActivity(ChatVideoPlayerActivity::class.java, started).setup()
            assertFalse(player.get().isFinishing)
            player.pause().stop().destroy()

            // A location row opens a map app.
            compose.onNodeWithText("Геопозиция").performSemanticsAction(SemanticsActions.OnClick)
            assertEquals("geo", shadowOf(context).nextStartedActivity.data?.scheme)

            // A voice message's row decrypts it and hands it to the player.
            compose.onNodeWithText("Голосовое сообщение", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            awaitMainLooper { FeedMusicPlayer.state.value.track?.kind == PlaybackMediaKind.CHAT_VOICE }
        }
        page.shutdown()
    }

    // The start's push snackbar lies over the composer for a while, so its buttons get their
    // semantics actions rather than touches at their place.
    private fun send() = compose.onNodeWithContentDescription("Отправить").performSemanticsAction(SemanticsActions.OnClick)

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    /** Long-presses send and picks [label] in the menu that opens (a popup: English texts). */
    private fun sendMenu(label: String) {
        compose.onNodeWithContentDescription("Отправить").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText(label).performClick()
    }

    private fun sentTo(chat: String): JSONObject {
        val sent = { backend.socket.messages[chat].orEmpty().filter { it.optString("message_hash") != CACHED } }
        awaitMainLooper { sent().isNotEmpty() }
        return sent().single()
    }

    @Test
    fun chatOpenedFromTheListShowsItsMessagesAndSendsFromTheComposer() = inRoom("room@example.org", CHAT) {
        // A double tap on a message reacts to it with the default emoji.
        compose.onNodeWithText("Привет из кэша").performTouchInput { doubleClick() }
        compose.waitUntil(10_000) { backend.socket.received.any { it.optString("type") == "message_reaction" && it.optString("message_hash") == CACHED } }
        type("Hello from the room")
        send()
        assertEquals("Hello from the room", sentTo(CHAT).getString("message"))
        // The server's copy pushed back to this connection takes the sent row's place.
        holds { compose.onAllNodesWithText("Hello from the room").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun viewOnceChosenOnTheSendButtonReachesTheFrame() = inRoom("once@example.org", "group_once") {
        type("Secret")
        sendMenu(ApplicationProvider.getApplicationContext<Context>().getString(R.string.chats_self_destruct_view_once))
        send()
        assertTrue(sentTo("group_once").optBoolean("view_once"))
    }

    /** The clip: the composer's one clickable sibling without a description (a pending chip may match too). */
    private fun openClip() = compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        .onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun photoAndFileAttachedFromTheClipReachTheChat() = inRoom("attach@example.org", "group_attach") { scenario ->
        fun attach(row: Int, file: java.io.File) {
            openClip()
            compose.onNodeWithText(context.getString(row)).performClick()
            compose.waitForIdle()
            scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        }
        // The photo permissions are held, so the clip's media row opens the picker itself.
        shadowOf(context as Application).grantPermissions(*MediaPermissions.photoPermissions())
        attach(R.string.chats_attach_media, java.io.File(context.cacheDir, "pic.png").apply { writeBytes(PNG) })
        attach(R.string.chats_attach_file, java.io.File(context.cacheDir, "notes.txt").apply { writeText("notes") })
        send()
        val sent = sentTo("group_attach")
        assertTrue(sent.getJSONArray("photos").getString(0).startsWith("feed_photo.php"))
        assertEquals("notes.txt", ChatMessageParser.parse(sent.getString("message"), null).files.single().name)
        // A file gone before sending fails its message.
        attach(R.string.chats_attach_file, java.io.File(context.cacheDir, "gone.txt").apply { writeText("gone") }.also { it.delete() })
        send()
        awaitMainLooper { compose.onAllNodesWithText("Не отправлено", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLocationAskedForWithNoFixEndsInAnError() = inRoom("where@example.org", "group_where") {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openClip()
        compose.onNodeWithText(context.getString(R.string.chats_location_send)).performSemanticsAction(SemanticsActions.OnClick)
        // GPS is on but no fix comes, as indoors: the request gives up and says so (the sheet is a
        // dialog, in the system language; the toast is in the app's).
        awaitMainLooper(Duration.ofSeconds(31)) { ShadowToast.getTextOfLatestToast() == "Не удалось определить местоположение" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBubbleInAGroupTightensOnlyTheCornersFacingItsNeighbours() {
        // tearDown forgets the session through WorkManager.
        AppHost.startWorkManager()
        // 200x100 px at density 2: a full corner is 36 px, so (5, 5) and the like lie outside it and
        // inside a tight one.
        fun covers(shape: Shape, x: Int, y: Int): Boolean {
            val outline = shape.createOutline(Size(200f, 100f), LayoutDirection.Ltr, Density(2f)) as Outline.Generic
            return Region().apply { setPath(outline.path.asAndroidPath(), Region(-50, -50, 250, 150)) }.contains(x, y)
        }
        // An incoming first message faces the next one with its bottom-left corner, a last one the
        // previous one with its top-left.
        assertFalse(covers(MessengerBubbleShape(false, MessageGroupPosition.First), 5, 5))
        assertFalse(covers(MessengerBubbleShape(false, MessageGroupPosition.Last), 5, 95))
        assertTrue(covers(TelegramBubbleShape(false, MessageGroupPosition.First), 5, 95))
        assertFalse(covers(TelegramBubbleShape(false, MessageGroupPosition.First), 195, 95))
    }

    @Test
    fun messageScheduledFromTheSendButtonWaitsOnTheServer() = inRoom("later@example.org", "group_later") {
        type("Later")
        sendMenu("Отложенная отправка")
        // The picker opens the system date dialog over its own; closed, the time stays an hour ahead.
        compose.waitForIdle()
        ShadowDialog.getShownDialogs().filterIsInstance<android.app.DatePickerDialog>().forEach { it.dismiss() }
        compose.onNodeWithText("Запланировать").performClick()
        awaitMainLooper { backend.socket.rooms.scheduled.isNotEmpty() }
        assertEquals("Later", backend.socket.rooms.scheduled.values.single().second.getString("message"))
        assertTrue(backend.socket.messages["group_later"].orEmpty().none { it.optString("message") == "Later" })
    }

    @Test
    fun aLongPressedRowIsPinnedFromItsMenuAndTheServersFoldersShow() {
        val user = signedIn("pin@example.org")
        backend.socket.chats[user.hash] = mutableListOf(JSONObject().put("chat_hash", CHAT).put("is_group", true).put("name", "Room Group"))
        backend.socket.rooms.folders[user.hash] = mutableListOf(7 to "Работа")
        launch().use {
            steps.await("Работа")
            compose.onNodeWithText("Room Group").performSemanticsAction(SemanticsActions.OnLongClick)
            // The menu is a dialog, which reads the system language (see GUIDE's host quirks).
            compose.onNodeWithText(context.getString(R.string.chats_pin)).performClick()
            awaitMainLooper { backend.socket.rooms.pins[user.hash].orEmpty() == listOf(CHAT) }
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Закреплено").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun leavingAGroupFromItsInfoLeavesItOnTheServer() {
        val user = signedIn("leave@example.org")
        val owner = backend.addUser("owner@example.org", "Owner", "")
        val group = StubChats.Room("group_leave_1", "group", "Team").apply {
            members[owner.hash] = "owner"
            members[user.hash] = "member"
        }
        backend.socket.rooms.rooms[group.hash] = group
        launch().use {
            steps.await("Team")
            compose.onNodeWithText("Team").performClick()
            // The room's title opens its info, whose leave button asks first.
            compose.onAllNodesWithText("Team").onFirst().performClick()
            compose.onNodeWithText("Покинуть группу").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText(context.getString(R.string.chat_info_leave_group)).performClick()
            awaitMainLooper { !group.members.containsKey(user.hash) }
        }
    }

    @Test
    fun scrollingUpLoadsTheOlderHistory() {
        val user = signedIn("history@example.org")
        val group = StubChats.Room("group_history_1", "group", "Long Talk").apply { members[user.hash] = "member" }
        backend.socket.rooms.rooms[group.hash] = group
        // Five messages more than the room's first page of 40.
        backend.socket.messages[group.hash] = MutableList(45) { i ->
            JSONObject().put("message_hash", "%016x".format(i)).put("chat_hash", group.hash).put("sender_hash", "peer").put("sender_name", "Peer")
                .put("message", "Старое $i").put("photos", JSONArray()).put("created_at", "2026-12-16 10:%02d:00".format(i)).put("reactions", JSONArray())
        }
        launch().use {
            steps.await("Long Talk")
            compose.onNodeWithText("Long Talk").performClick()
            compose.waitUntil(10_000) { shows("Старое 44") }
            val list = compose.onNode(hasScrollToKeyAction())
            list.performScrollToKey("load_older")
            awaitMainLooper { backend.socket.received.any { it.optString("type") == "get_messages" && it.optString("chat_hash") == group.hash && it.optInt("offset") == 40 } }
            awaitMainLooper { runCatching { list.performScrollToNode(hasText("Старое 0")) }.isSuccess }
        }
    }

    @Test
    fun aViewOnceMessageShowsAfterTheTapAndBurnsOnceTheRoomCloses() = withPeer("seen@example.org", "Once") { peer, chat ->
        runBlocking { peer.sendChatMessage(chat, "Только раз", emptyList(), null, "t1", true, null, true) }
        val onServer = { backend.socket.messages[chat].orEmpty().any { it.optString("message") == "Только раз" } }
        compose.waitUntil(15_000) { shows("Once Peer") }
        compose.onAllNodesWithText("Once Peer").onFirst().performClick()
        val cover = "Нажмите, чтобы посмотреть один раз"
        compose.waitUntil(10_000) { shows(cover) }
        compose.onNodeWithText(cover).performSemanticsAction(SemanticsActions.OnClick)
        // It stays readable (and on the server) while the room is open.
        holds { shows("Только раз") }
        assertTrue(onServer())
        Espresso.pressBack()
        awaitMainLooper { !onServer() }
    }

    @Test
    fun theListCountsEachIncomingMessageOnceAndAReadChatStartsFromZero() = withPeer("badge@example.org", "Counter") { peer, chat ->
        // The list's pushes land in batches: the count is checked once it has held a while.
        fun badge(count: String) = holds { shows(count) }
        fun news(n: Int) {
            runBlocking { peer.sendChatMessage(chat, "Новость $n", emptyList(), null, "t$n", false, null, true) }
            awaitMainLooper(FRAME) { shows("Новость $n") }
        }
        // The first message brings the new chat into the list, and its badge settles at 1 before
        // two more come to its row: the client's own refreshes of a new chat race its first pushes.
        news(1)
        badge("1")
        (2..3).forEach(::news)
        badge("3")
        compose.onAllNodesWithText("Counter Peer").onFirst().performClick()
        // The room is on screen (its composer shows), so the back press goes to the room.
        awaitMainLooper(FRAME) { shows("Сообщение") && backend.socket.received.any { it.optString("type") == "read_batch" && it.optString("chat_hash") == chat } }
        Espresso.pressBack()
        news(4)
        badge("1")
    }

    /** Awaits [condition] and checks that it still holds a second later. */
    private fun holds(condition: () -> Boolean) = repeat(10) {
        awaitMainLooper(FRAME, condition)
        Thread.sleep(100)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val steps by lazy { LoginSteps(compose, backend) }

    /** A stub user whose session the app has saved; the first-launch tour is skipped on launch. */
    private fun signedIn(email: String, fcSession: String = ""): FlowChatStubServer.User {
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        val user = backend.addUser(email, "Room", "User")
        if (fcSession.isNotEmpty()) backend.sessions[fcSession] = user.hash
        runBlocking {
            AppPreferences(context).setOnboardingCompleted(true)
            SessionStore(context).save(AuthUserDto(user.id, user.hash, "Room User", "room", user.email), LoginCookiesDto("secure_room", "", fcSession))
        }
        return user
    }

    /**
     * The view model's work runs on the main looper, which compose.waitUntil alone does not run; with
     * [clock], its clock moves on too, for delayed work (new messages are flushed in batches).
     */
    private fun awaitMainLooper(clock: Duration = Duration.ZERO, condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(clock)
        condition()
    }

    private fun launch() = ActivityScenario.launch<Activity>(requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)))
        .also { steps.awaitMainScreen() }

    /**
     * Signs [email] in, starts the app and runs [block] once another member, [peerFirstName] Peer, on
     * its own client, has opened a direct chat with the user.
     */
    private fun withPeer(email: String, peerFirstName: String, block: (ChatWebSocketClient, String) -> Unit) {
        val user = signedIn(email)
        val writer = backend.addUser("${peerFirstName.lowercase()}@example.org", peerFirstName, "Peer")
        val peer = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(context))
        ActivityScenario.launch<Activity>(requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))).use {
            compose.waitUntil(30_000) { user.hash in backend.socket.connected }
            peer.connect(SavedSession(writer.id, writer.hash, writer.displayName, peerFirstName.lowercase(), writer.email, "", ""))
            compose.waitUntil(15_000) { peer.isReady }
            block(peer, runBlocking { peer.createChat(user.hash).chatHash })
        }
        peer.release()
    }

    companion object {
        private const val CHAT = "group_room_1"
        private val FRAME = Duration.ofMillis(16)
        private const val CACHED = "00112233445566778899aabbccddeeff"
        private lateinit var backend: FlowChatStubServer
        private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==")

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = AppHost.startBackend()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppHost.stopBackend(backend)
    }
}
