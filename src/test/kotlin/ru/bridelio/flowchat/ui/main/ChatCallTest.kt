package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.CallPhase
import ru.bridelio.flowchat.data.ChatCallManager
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubDveWire
import ru.bridelio.flowchat.stub.StubWebSocket

/**
 * 1:1 calls in the signed-in app against a second user on a socket of its own: signals go through
 * the stub backend, media through the WebRTC stand-in (stubs/webrtc). An outgoing call rings the
 * peer, connects after its accept, answer and candidate, counts its time, mutes, switches the
 * speaker on, turns the camera on (a video offer) and hangs up on both sides with a call-log
 * message; an incoming call is accepted from the notification's Accept; while one rings, a second
 * invite is answered busy, and Decline rejects it. A refused microphone shows its notice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class ChatCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val backend = AppHost.startBackend()
    private val me = backend.addUser("caller@example.org", "Call", "Owner")
    private val peer = PeerSocket(backend, backend.addUser("peer@example.org", "Peer", "User")) { tick() }
    private val audioSdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
    private val candidate = JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.2 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)

    @After
    fun tearDown() {
        // A call a failed test left open would make later calls in this process "busy".
        ChatCallManager.hangup()
        peer.close()
        AppHost.forgetSession(context)
        AppHost.stopBackend(backend)
    }

    /** Moves the main thread's clocks on: the call manager's coroutines run on the test's main dispatcher. */
    private fun tick() {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Waits for [cond], running the main thread (where the call manager works) meanwhile. */
    private fun await(cond: () -> Boolean) = compose.waitUntil(20_000) {
        tick()
        cond()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the overlay's button labelled [text]: the label stands under its button, its sibling before it. */
    private fun tap(text: String) {
        val label = compose.onNodeWithText(text).fetchSemanticsNode()
        val siblings = label.parent!!.children
        val button = siblings.take(siblings.indexOfFirst { it.id == label.id }).last { SemanticsActions.OnClick in it.config }
        compose.onNode(SemanticsMatcher("button of $text") { it.id == button.id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs [me] in with a direct chat with the peer and starts the app; returns the chat. */
    private fun startApp(test: (ActivityScenario<Activity>, String) -> Unit) {
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        // The test moves the compose clock itself, with the main looper's, in tick().
        compose.mainClock.autoAdvance = false
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val chat = peer.call(JSONObject().put("type", "create_chat").put("user_hash", me.hash)).getString("chat_hash")
        runBlocking { SessionStore(context).save(AuthUserDto(me.id, me.hash, "Call Owner", "call", me.email), LoginCookiesDto("secure_call", "", "")) }
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            await { me.hash in backend.socket.connected }
            test(scenario, chat)
        }
    }

    /** Opens the direct chat with the peer and starts an audio call from its room. */
    private fun callFromTheRoom() {
        await { shows("Peer User") }
        compose.onNodeWithText("Peer User").performSemanticsAction(SemanticsActions.OnClick)
        await { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The room header's menu is its rightmost control; its audio call item starts the call.
        val menu = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.top < 200 }.maxBy { it.boundsInRoot.right }
        compose.onNode(SemanticsMatcher("header menu") { it.id == menu.id }).performSemanticsAction(SemanticsActions.OnClick)
        await { shows(context.getString(R.string.calls_audio)) }
        compose.onNodeWithText(context.getString(R.string.calls_audio)).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun anOutgoingCallConnectsCountsMutesAndHangsUpOnBothSides() = startApp { _, _ ->
        callFromTheRoom()
        val invite = peer.await { it.optString("action") == "invite" }
        assertEquals(me.hash, invite.getString("from_user_hash"))
        peer.signal(invite, "accept")
        val offer = peer.await { it.optString("action") == "offer" }
        assertTrue(offer.getJSONObject("payload").getString("sdp").contains("m=audio"))
        peer.signal(invite, "answer", JSONObject().put("type", "answer").put("sdp", audioSdp))
        peer.signal(invite, "ice", candidate)
        peer.await { it.optString("action") == "ice" }

        await { shows("Аудиозвонок · 0:0") }
        tap("Выкл. микрофон")
        tap("Вкл. динамик")
        await { ChatCallManager.state.value?.micMuted == true && ChatCallManager.state.value?.speakerOn == true }
        assertTrue(context.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        // The camera turned on mid-call offers the peer a video track.
        tap("Вкл. видео")
        val videoOffer = peer.await { it.optString("action") == "offer" }
        assertTrue(videoOffer.optString("media") == "video" && videoOffer.getJSONObject("payload").getString("sdp").contains("m=video"))

        tap("Завершить")
        peer.await { it.optString("action") == "hangup" }
        val log = peer.await { it.optString("type") == "new_message" && it.optString("message").startsWith("fccall:") }
        assertEquals("completed", JSONObject(log.getString("message").removePrefix("fccall:")).getString("s"))
        assertEquals(null, ChatCallManager.state.value)
        // The caller's open room shows the call's entry too.
        await { shows("Видеозвонок") }
    }

    @Test
    fun aRefusedMicrophoneShowsItsNotice() = startApp { scenario, _ ->
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        callFromTheRoom()
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        await { shows("Нет доступа к микрофону") }
        assertEquals(null, ChatCallManager.state.value)
    }

    @Test
    fun anIncomingCallIsAcceptedFromTheNotification() = startApp { scenario, chat ->
        val invite = JSONObject().put("chat_hash", chat).put("call_id", "c_from_peer").put("media", "audio")
        peer.signal(invite, "invite")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The socket's thread sets the ringing state, then posts the notification.
        await { ChatCallManager.state.value?.phase == CallPhase.Incoming && notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        val accept = shadowOf(notification.actions.single().actionIntent).savedIntent
        // The system hands the Accept tap to the running single-top activity; its launch intent is
        // put back after onNewIntent's setIntent, or the scenario could not close the activity.
        scenario.onActivity {
            val launched = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, accept)
            it.intent = launched
        }

        peer.await { it.optString("action") == "accept" }
        peer.signal(invite, "offer", JSONObject().put("type", "offer").put("sdp", audioSdp))
        val answer = peer.await { it.optString("action") == "answer" }
        assertTrue(answer.getJSONObject("payload").getString("sdp").contains("m=audio"))
        await { ChatCallManager.state.value?.phase == CallPhase.Active }
        peer.signal(invite, "hangup")
        await { ChatCallManager.state.value == null }
    }

    @Test
    fun aRingingCallAnswersASecondInviteBusyAndIsDeclinedFromTheOverlay() = startApp { _, chat ->
        val invite = JSONObject().put("chat_hash", chat).put("call_id", "c_first").put("media", "audio")
        peer.signal(invite, "invite")
        val decline = "Отклонить"
        await { ChatCallManager.state.value?.phase == CallPhase.Incoming && shows(decline) }
        peer.signal(JSONObject(invite.toString()).put("call_id", "c_second"), "invite")
        val busy = peer.await { it.optString("action") == "reject" && it.optString("call_id") == "c_second" }
        assertEquals("busy", busy.getJSONObject("payload").getString("reason"))
        // The overlay's labels stand in a row under the round buttons: Decline is the one above its label.
        val label = compose.onNodeWithText(decline).fetchSemanticsNode().boundsInRoot
        val button = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom <= label.top && label.center.x in it.boundsInRoot.left..it.boundsInRoot.right }.maxBy { it.boundsInRoot.bottom }
        compose.onNode(SemanticsMatcher("decline") { it.id == button.id }).performSemanticsAction(SemanticsActions.OnClick)
        peer.await { it.optString("action") == "reject" && it.optString("call_id") == "c_first" }
        await { ChatCallManager.state.value == null }
    }
}

/** A second user's chat socket on the text wire 1.0, played by the test. */
private class PeerSocket(backend: FlowChatStubServer, val user: FlowChatStubServer.User, private val tick: () -> Unit) : WebSocketListener() {
    private val key = X25519PrivateKeyParameters(SecureRandom())
    private val frames = CopyOnWriteArrayList<JSONObject>()

    @Volatile
    private var wire: StubDveWire? = null
    private val socket = OkHttpClient().newWebSocket(
        Request.Builder().url("${backend.url}/ws?token=${user.hash}&device_id=peer").build(),
        this,
    )

    override fun onMessage(webSocket: WebSocket, text: String) {
        wire?.let {
            frames += it.openText(text)
            return
        }
        val shared = ByteArray(32)
        val serverKey = Base64.getDecoder().decode(JSONObject(text).getString("server_pk"))
        X25519Agreement().apply { init(key) }.calculateAgreement(X25519PublicKeyParameters(serverKey), shared, 0)
        webSocket.send(
            JSONObject().put("type", "dve_client_ack").put("proto", StubWebSocket.PROTO).put("select", "1.0")
                .put("client_pk", StubWebSocket.b64(key.generatePublicKey().encoded)).toString(),
        )
        val proto = StubWebSocket.PROTO
        wire = StubDveWire("1.0", StubWebSocket.hkdf(shared, "$proto-v1/s2c"), StubWebSocket.hkdf(shared, "$proto-v1/c2s"))
    }

    /** The first frame that came in, or comes within 20 s, matching [match]; it is taken. */
    fun await(match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            frames.firstOrNull(match)?.let { frames.remove(it); return it }
            tick()
        }
        throw AssertionError("no such frame; got $frames")
    }

    fun send(message: JSONObject) {
        while (wire == null) Thread.sleep(20)
        socket.send(wire!!.sealJson(message) as String)
    }

    fun call(message: JSONObject): JSONObject {
        send(message.put("request_id", 1))
        return await { it.optInt("request_id") == 1 }
    }

    /** Sends [action] of the call [of] (an invite's chat and call id) to the app's user. */
    fun signal(of: JSONObject, action: String, payload: JSONObject? = null) = send(
        JSONObject().put("type", "webrtc_signal").put("chat_hash", of.getString("chat_hash")).put("call_id", of.getString("call_id"))
            .put("action", action).put("media", "audio").put("payload", payload),
    )

    fun close() = socket.close(1000, null)
}
