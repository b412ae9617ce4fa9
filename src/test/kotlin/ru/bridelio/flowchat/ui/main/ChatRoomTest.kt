package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatMessageContent
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatMessagesCache
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubFiles

/**
 * The chat room as the signed-in app shows it: a chat tapped in the Chats list opens its room with
 * the chat's messages (here from the app's message cache), and text typed into the composer and
 * sent reaches the backend as a message of that chat.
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
        openRoom(message("00112233445566778899aabbccddeeff", ChatMessageContent(text = "Привет из кэша"))) {
            // The room shows the chat's message; the list row's preview is gone with the list.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Привет из кэша").fetchSemanticsNodes().size == 1 }
            compose.onNode(hasSetTextAction()).performTextInput("Hello from the room")
            // The first-start tour lays itself over the whole app, so the send button's click action
            // is performed rather than a touch at its place.
            compose.onNodeWithContentDescription("Отправить").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { backend.socket.messages[CHAT].orEmpty().isNotEmpty() }
            assertEquals("Hello from the room", backend.socket.messages.getValue(CHAT).single().getString("message"))
        }
    }

    /**
     * A link shows the preview the backend reads from its page and asks before opening; a video
     * file opens the player activity; a voice message starts playing when its row is tapped.
     */
    @Test
    fun linkPreviewVideoPlayerAndVoicePlayback() {
        val page = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "text/html").setBody("<title>Preview Page Title</title>")
        } }
        val key = ByteArray(32) { it.toByte() }
        val iv = ByteArray(12) { 7 }
        fun stored(id: String, mime: String) = FeedMappers.resolveMediaUrl("chat_file.php?id=$id").also {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
            backend.socket.files.stored[id] = StubFiles.StoredFile(id, "peer", "f", mime, cipher.doFinal(ByteArray(64)))
        }
        val b64 = java.util.Base64.getEncoder()
        val video = ChatFileAttachment(stored("0".repeat(32), "video/mp4"), "clip.mp4", "video/mp4", 64, b64.encodeToString(iv), b64.encodeToString(key), false)
        val voice = ChatVoiceAttachment(stored("1".repeat(32), "audio/ogg"), "audio/ogg", b64.encodeToString(iv), b64.encodeToString(key), 3000, "")
        openRoom(
            message("a0112233445566778899aabbccddeeff", ChatMessageContent(text = "[page](${page.url("/page")})")),
            message("b0112233445566778899aabbccddeeff", ChatMessageContent(files = listOf(video))),
            message(VOICE, ChatMessageContent(voice = voice)),
        ) {
            val context = ApplicationProvider.getApplicationContext<Application>()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Preview Page Title").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Preview Page Title").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(5_000) { compose.onAllNodesWithText(context.getString(R.string.external_link_title)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(context.getString(R.string.external_link_cancel)).performClick()

            compose.onNodeWithText("clip.mp4").performSemanticsAction(SemanticsActions.OnClick)
            val started = requireNotNull(shadowOf(context).nextStartedActivity)
            assertEquals(ChatVideoPlayerActivity::class.java.name, started.component?.className)
            assertFalse(Robolectric.buildActivity(ChatVideoPlayerActivity::class.java, started).setup().get().isFinishing)

            compose.onNodeWithText("Голосовое сообщение", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { FeedMusicPlayer.state.value.track?.playbackId == VOICE }
        }
        page.shutdown()
    }

    private fun message(hash: String, content: ChatMessageContent) = ChatMessageUi(
        messageHash = hash, senderHash = "peer", senderName = "Peer", text = content.text, content = content,
        createdAt = "12:00", dayYmd = "2026-12-16", isOutgoing = false, isRead = true,
    )

    /** Signs a user in with [messages] cached for the group, opens the group from the Chats list and runs [inRoom]. */
    private fun openRoom(vararg messages: ChatMessageUi, inRoom: () -> Unit) {
        FakeAndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppHost.startWorkManager()
        val user = backend.addUser("room@example.org", "Room", "User")
        backend.socket.chats[user.hash] = mutableListOf(
            JSONObject().put("chat_hash", CHAT).put("is_group", true).put("name", "Room Group").put("last_message", "Привет из кэша"),
        )
        runBlocking {
            ChatMessagesCache(context).save(CHAT, messages.toList())
            // A live session, so the app's HTTP fetches (attachments) carry its cookie.
            backend.sessions["fc_room"] = user.hash
            SessionStore(context).save(AuthUserDto(user.id, user.hash, "Room User", "room", user.email), LoginCookiesDto("secure_room", "", "fc_room"))
        }
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Room Group").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Room Group").performClick()
            inRoom()
        }
    }

    companion object {
        private const val CHAT = "group_room_1"
        private const val VOICE = "c0112233445566778899aabbccddeeff"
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
