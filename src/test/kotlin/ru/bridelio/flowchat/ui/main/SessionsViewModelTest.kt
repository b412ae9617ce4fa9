/*
 * Drives SessionsViewModel and SecurityViewModel over real clients from FlowChatHttp.newClient,
 * aimed through the flowchat.server property at a MockWebServer fed canned JSON or, in the 2FA
 * test, at FlowChatStubServer. Each test queues replies before the call that uses them, then polls
 * the view model's state until a predicate holds. Recorded requests are popped with takeRequest in
 * arrival order, so each sentBody reads the request it means. Dispatchers.Main is swapped for an
 * unconfined test dispatcher for the test's span and restored afterwards.
 */
package ru.bridelio.flowchat.ui.main

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.SessionsRepository
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.stub.FlowChatStubServer
import java.util.concurrent.TimeUnit

/**
 * Settings ▸ Security: the sessions list (load, revoke one, revoke others, the forced logout), and
 * turning 2FA off against the stub, which needs the current password (a refused one keeps the
 * dialog), and on again.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionsViewModelTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own queue of replies and
     * recorded requests.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Must precede building any view model, so coroutines it launches on Main start at once on
        // the calling thread; resetMain in tearDown undoes it for later test classes.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        server.start()
        // The clients built in each test reach this mock through the flowchat.server property;
        // tearDown clears it again.
        System.setProperty("flowchat.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("flowchat.server")
        server.shutdown()
        Dispatchers.resetMain()
    }

    /**
     * MockWebServer hands queued replies to incoming requests in order, whatever their path, so
     * each test queues exactly the replies its next calls consume, in that order.
     */
    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Polls every 10 ms for up to 5 s and returns the snapshot that passed, so the caller asserts
     * on the state that matched; on timeout the message names the awaited step and the last state.
     */
    private fun awaitState(vm: SessionsViewModel, what: String, check: (SessionsUiState) -> Boolean): SessionsUiState {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val s = vm.state.value
            if (check(s)) return s
            Thread.sleep(10)
        }
        throw AssertionError("$what; state is ${vm.state.value}")
    }

    /**
     * Takes the oldest request not yet taken, waiting up to 2 s (!! fails the test if none came),
     * and reparses its body so the comparison with JSONObject(...).toString() ignores the client's
     * whitespace.
     */
    private fun sentBody() = JSONObject(server.takeRequest(2, TimeUnit.SECONDS)!!.body.readUtf8()).toString()

    @Test
    fun revokingAnotherSessionReloadsAndRevokingThisOneAsksForLogout() {
        // Answers the load the view model starts by itself when constructed; refresh is never
        // called for this first list.
        reply("""{"ok":true,"sessions":[{"id":7,"current":true},{"id":9}]}""")
        val vm = SessionsViewModel(SessionsRepository(FlowChatHttp.newClient()))
        awaitState(vm, "first load") { !it.loading && it.sessions.map { s -> s.id } == listOf(7, 9) }
        // Drops the load request so the sentBody below reads the revoke request instead.
        server.takeRequest()

        // Two replies in order: the revoke answer, where was_current false means another device's
        // session, then the list the view model reloads with session 9 gone.
        reply("""{"ok":true,"was_current":false,"revoked":1}""")
        reply("""{"ok":true,"sessions":[{"id":7,"current":true}]}""")
        vm.revoke(9)
        // Only the second queued reply lacks 9, so a list of just [7] proves the reload happened.
        var s = awaitState(vm, "reload after revoke") { it.sessions.map { d -> d.id } == listOf(7) && !it.loading }
        assertEquals(JSONObject("""{"action":"revoke","id":9}""").toString(), sentBody())
        assertEquals("Сессия завершена", s.snackbar)
        assertNull(s.revokingId)
        assertFalse(s.logoutRequired)
        vm.clearSnackbar()
        assertNull(vm.state.value.snackbar)
        // Consumes the reload request so the next sentBody sees the second revoke.
        server.takeRequest()

        // was_current true means this device's own session ended: the view model raises
        // logoutRequired and no list reply is queued.
        reply("""{"ok":true,"was_current":true,"revoked":1}""")
        vm.revoke(7)
        s = awaitState(vm, "logout flag") { it.logoutRequired }
        assertNull(s.revokingId)
        assertEquals(JSONObject("""{"action":"revoke","id":7}""").toString(), sentBody())
        // No reload after this device's own session ended.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        // Clears the flag, so a screen reading it does not act on it twice.
        vm.consumeLogoutRequired()
        assertFalse(vm.state.value.logoutRequired)
    }

    @Test
    fun failuresKeepTheListAndShowTheServerMessage() {
        // The view model shows the message field as error, not the error code.
        reply("""{"ok":false,"error":"auth","message":"Нужно войти"}""")
        val vm = SessionsViewModel(SessionsRepository(FlowChatHttp.newClient()))
        var s = awaitState(vm, "load error") { !it.loading && it.error != null }
        assertEquals("Нужно войти", s.error)
        server.takeRequest()

        reply("""{"ok":true,"sessions":[{"id":7,"current":true},{"id":9}]}""")
        // refresh retries the load and, as asserted below, clears the earlier error.
        vm.refresh()
        s = awaitState(vm, "retry") { !it.loading && it.sessions.size == 2 }
        assertNull(s.error)
        server.takeRequest()

        reply("""{"ok":false,"error":"denied","message":"Нельзя"}""")
        // A failed revoke_others keeps the loaded list and error untouched and reports the server
        // message only through the snackbar.
        vm.revokeOthers()
        s = awaitState(vm, "revoke others error") { !it.revokingOthers && it.snackbar != null }
        assertEquals("Нельзя", s.snackbar)
        assertEquals(JSONObject("""{"action":"revoke_others"}""").toString(), sentBody())
        assertEquals(listOf(7, 9), s.sessions.map { it.id })
        assertTrue(s.error == null)
    }

    /**
     * Same 10 ms / 5 s polling as awaitState, but it returns the state read again after the check
     * passed, which can be newer than the one checked.
     */
    private fun awaitSecurity(vm: SecurityViewModel, check: (SecurityUiState) -> Boolean): SecurityUiState {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check(vm.state.value)) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state is ${vm.state.value}")
            Thread.sleep(10)
        }
        return vm.state.value
    }

    @Test
    fun twoFactorGoesOffWithTheRightPasswordOnlyAndCanBeTurnedOnAgain() {
        val stub = FlowChatStubServer(log = {}).start()
        System.setProperty("flowchat.server", stub.url)
        // Made with a password, the stub user starts with twoFactor on, so the first load must
        // show 2FA enabled; user.twoFactor is read directly later to see what the stub stored.
        val user = stub.addUser("me@example.org", "Me", "", password = "good")
        // Maps a session value straight to the user's hash, skipping the sign-in gate; the same
        // value goes to the client as the third argument of applySessionCookies.
        stub.sessions["fc-me"] = user.hash
        // FlowChatHttp keeps cookies across tests in the process, so they are reset before use and
        // again in finally.
        FlowChatHttp.resetCookies()
        FlowChatHttp.applySessionCookies("", "", "fc-me")
        try {
            val vm = SecurityViewModel(
                SecurityRepository(FlowChatHttp.newClient()),
                YandexOAuthRepository(SessionStore(ApplicationProvider.getApplicationContext())),
            )
            awaitSecurity(vm) { !it.loading && it.is2faEnabled }
            vm.on2faToggle(false)
            assertTrue(vm.state.value.showDisable2faDialog)
            vm.confirmDisable2fa()
            // Read without waiting: an empty password is refused at once, before any request.
            assertEquals("Введите пароль", vm.state.value.disable2faError)

            // The stub's refusal carries the message the dialog shows.
            vm.updateDisable2faPassword("bad")
            vm.confirmDisable2fa()
            // The refusal from the stub keeps the dialog open and 2FA on, both in the view model
            // and in the stub's user.
            val refused = awaitSecurity(vm) { it.disable2faError != null && !it.saving2fa }
            assertEquals("Неверный пароль", refused.disable2faError)
            assertTrue(refused.showDisable2faDialog && refused.is2faEnabled && user.twoFactor)

            vm.updateDisable2faPassword("good")
            vm.confirmDisable2fa()
            awaitSecurity(vm) { !it.showDisable2faDialog && !it.is2faEnabled && !it.saving2fa }
            assertFalse(user.twoFactor)

            vm.on2faToggle(true)
            // snackbar == null is part of the wait, so an enable that fails and reports through
            // the snackbar times out rather than passing.
            awaitSecurity(vm) { it.is2faEnabled && !it.saving2fa && it.snackbar == null }
            assertTrue(user.twoFactor)
        } finally {
            FlowChatHttp.resetCookies()
            stub.stop()
        }
    }
}
