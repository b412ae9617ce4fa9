package ru.bridelio.flowchat.ui.login

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.stub.FlowChatStubServer

/** Sign-in by e-mail code, through LoginViewModel, AuthRepository and HTTP to the stub backend. */
@RunWith(RobolectricTestRunner::class)
// The plain Application hosts these tests, without FlowChatApplication's start-up work.
@Config(application = Application::class)
class LoginViewModelSignInTest {
    private val stub = FlowChatStubServer(log = {}).start()
    private lateinit var sessions: SessionStore
    private lateinit var vm: LoginViewModel

    @Before
    fun setUp() {
        System.setProperty("flowchat.server", stub.url)
        sessions = SessionStore(ApplicationProvider.getApplicationContext())
        vm = LoginViewModel(AuthRepository(sessions), YandexOAuthRepository(sessions))
    }

    @After
    fun tearDown() = runBlocking {
        // The session DataStore outlives a test in this process: the accounts made here go.
        sessions.savedAccounts.first().forEach { sessions.removeAccount(it.userHash) }
        System.clearProperty("flowchat.server")
        stub.stop()
    }

    private fun awaitState(condition: (LoginUiState) -> Boolean): LoginUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(vm.state.value) || vm.state.value.loading) {
            check(System.currentTimeMillis() < deadline) { "state never matched: ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return vm.state.value
    }

    private fun requestCode(email: String): String {
        vm.onEmailChange(email)
        vm.sendCode()
        awaitState { it.step == LoginStep.Code }
        return stub.sentCodes.getValue(email)
    }

    @Test
    fun newUserSignsInWithTheMailedCodeAfterAWrongOne() {
        val code = requestCode("new@example.org")

        vm.verifyCode("%06d".format((code.toInt() + 1) % 1_000_000))
        assertEquals("Неверный код", awaitState { it.error != null }.error)

        vm.verifyCode(code)
        awaitState { it.step == LoginStep.Profile }
        vm.onFirstNameChange("Анна")
        vm.onAgreeChange(true)
        vm.submitProfile()
        awaitState { it.error == null }

        val saved = awaitSession()
        assertEquals("Анна", saved.userName)
        assertEquals(stub.users.getValue("new@example.org").hash, saved.userHash)
        assertTrue(stub.sessions.containsKey(saved.fcSession))
    }

    @Test
    fun twoFactorUserNeedsThePasswordAfterTheCode() {
        stub.addUser("pw@example.org", "Борис", "Петров", password = "secret")
        vm.verifyCode(requestCode("pw@example.org"))
        awaitState { it.step == LoginStep.Password }

        vm.onPasswordChange("wrong")
        vm.submitPassword()
        assertEquals("Неверный пароль", awaitState { it.error != null }.error)

        vm.onPasswordChange("secret")
        vm.submitPassword()
        assertEquals("Борис Петров", awaitSession().userName)
    }

    private fun awaitSession() = runBlocking {
        val deadline = System.currentTimeMillis() + 10_000
        var saved = sessions.readSessionOnce()
        while (saved == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            saved = sessions.readSessionOnce()
        }
        checkNotNull(saved) { "no session saved: ${vm.state.value}" }
    }
}
