package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.LoginSteps
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.ChatMessageContent
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatMessagesCache
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubChats

/**
 * The chat room as the signed-in app shows it: a chat tapped in the Chats list opens its room with
 * the chat's messages (here from the app's message cache), and text typed into the composer and
 * sent reaches the backend as a message of that chat. A long-pressed row's menu pins it, the
 * server's folders show over the list, and leaving a group from its info leaves it on the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class ChatRoomTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = AppHost.forgetSession(ApplicationProvider.getApplicationContext())

    @Test
    fun chatOpenedFromTheListShowsItsMessagesAndSendsFromTheComposer() {
        val user = signedIn("room@example.org")
        backend.socket.chats[user.hash] = mutableListOf(
            JSONObject().put("chat_hash", CHAT).put("is_group", true).put("name", "Room Group").put("last_message", "Привет из кэша"),
        )
        runBlocking {
            val cached = ChatMessageUi(
                messageHash = "00112233445566778899aabbccddeeff", senderHash = "peer", senderName = "Peer",
                text = "Привет из кэша", content = ChatMessageContent(text = "Привет из кэша"), createdAt = "12:00",
                dayYmd = "2026-12-16", isOutgoing = false, isRead = true,
            )
            ChatMessagesCache(context).save(CHAT, listOf(cached))
        }
        launch().use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Room Group").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Room Group").performClick()
            // The room shows the chat's message; the list row's preview is gone with the list.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Привет из кэша").fetchSemanticsNodes().size == 1 }
            compose.onNode(hasSetTextAction()).performTextInput("Hello from the room")
            // The start's push snackbar covers the bottom for a while: the send button's click action is performed.
            compose.onNodeWithContentDescription("Отправить").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { backend.socket.messages[CHAT].orEmpty().isNotEmpty() }
            assertEquals("Hello from the room", backend.socket.messages.getValue(CHAT).single().getString("message"))
        }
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

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val steps by lazy { LoginSteps(compose, backend) }

    /** A stub user whose session the app has saved; the first-launch tour is skipped on launch. */
    private fun signedIn(email: String): FlowChatStubServer.User {
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        val user = backend.addUser(email, "Room", "User")
        runBlocking { SessionStore(context).save(AuthUserDto(user.id, user.hash, "Room User", "room", user.email), LoginCookiesDto("secure_room", "", "")) }
        return user
    }

    /** The view model's work runs on the main looper, which compose.waitUntil alone does not run. */
    private fun awaitMainLooper(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun launch() = ActivityScenario.launch<Activity>(requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)))
        .also { steps.awaitMainScreen() }

    companion object {
        private const val CHAT = "group_room_1"
        private lateinit var backend: FlowChatStubServer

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
