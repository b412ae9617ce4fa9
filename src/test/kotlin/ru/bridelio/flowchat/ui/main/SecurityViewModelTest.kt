package ru.bridelio.flowchat.ui.main

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.YandexOAuthRepository

/** Settings ▸ Security: turning 2FA off needs the current password; a refused one keeps the dialog. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecurityViewModelTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        server.start()
        System.setProperty("flowchat.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("flowchat.server")
        server.shutdown()
        Dispatchers.resetMain()
    }

    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    private fun awaitState(vm: SecurityViewModel, check: (SecurityUiState) -> Boolean): SecurityUiState {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check(vm.state.value)) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state is ${vm.state.value}")
            Thread.sleep(10)
        }
        return vm.state.value
    }

    private fun sentBody() = JSONObject(server.takeRequest(2, TimeUnit.SECONDS)!!.body.readUtf8()).toString()

    @Test
    fun disabling2faAsksForThePasswordAndKeepsTheDialogWhenItIsRefused() {
        reply("""{"ok":true,"is_2fa_enabled":true}""")
        val vm = SecurityViewModel(
            SecurityRepository(FlowChatHttp.newClient()),
            YandexOAuthRepository(SessionStore(ApplicationProvider.getApplicationContext())),
        )
        awaitState(vm) { !it.loading && it.is2faEnabled }
        server.takeRequest()

        vm.on2faToggle(false)
        assertTrue(vm.state.value.showDisable2faDialog)
        vm.confirmDisable2fa()
        assertEquals("Введите пароль", vm.state.value.disable2faError)
        assertEquals(1, server.requestCount)

        reply("""{"ok":false,"error":"wrong_password","message":"Неверный пароль"}""")
        vm.updateDisable2faPassword("bad")
        vm.confirmDisable2fa()
        val refused = awaitState(vm) { it.disable2faError != null && !it.saving2fa }
        assertEquals("Неверный пароль", refused.disable2faError)
        assertTrue(refused.showDisable2faDialog && refused.is2faEnabled)
        assertEquals("""{"is_2fa_enabled":false,"current_password":"bad"}""", sentBody())

        reply("""{"ok":true,"is_2fa_enabled":false}""")
        vm.updateDisable2faPassword("good")
        vm.confirmDisable2fa()
        awaitState(vm) { !it.showDisable2faDialog && !it.is2faEnabled && !it.saving2fa }
        assertEquals("""{"is_2fa_enabled":false,"current_password":"good"}""", sentBody())
    }
}
