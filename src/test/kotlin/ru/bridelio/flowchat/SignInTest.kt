/*
 * Drives MainActivity through e-mail, password, new-account, Yandex and account-switch sign-ins
 * against a stub backend that each test gets fresh, with no saved session left from the test
 * before it. LoginSteps carries the shared e-mail and code steps, while logOut,
 * openAccountSwitcher and awaitCurrentUser add the settings and profile steps. endProcess stands
 * for the app's process ending between two starts, so a later start() reads only what SessionStore
 * kept. Before each wait for a reconnection the stub's connected set is cleared, so awaitSocket
 * passes only on a new connection.
 */
package ru.bridelio.flowchat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.FlowChatPalettes

/**
 * Signing in and out through the app as it starts (MainActivity under FlowChatApplication, pointed
 * at the stub backend): LoginScreen, LoginViewModel, AuthRepository and YandexOAuthRepository over
 * HTTP, the saved session, MainScreen and its chat WebSocket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit 4 makes a new instance per test method, so each test starts its own stub here and sets
     * flowchat.server before its activity launches.
     */
    private val backend = AppHost.startBackend()
    private val steps = LoginSteps(compose, backend)

    init {
        // Guarded by WorkManager.isInitialized, so later instances in the same process do nothing
        // here.
        AppHost.startWorkManager()
    }

    @After
    fun tearDown() {
        // The session and chat connection are dropped first so the next test opens on the login
        // screen; only then does the server property go and the stub stop.
        AppHost.forgetSession(context)
        AppHost.stopBackend(backend)
    }

    /**
     * Launches MainActivity directly rather than through the launcher intent AppStart uses.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    /** What ends with the app's process: its cookie jar and chat connection, not the saved session. */
    private fun endProcess() {
        // SessionStore is left alone, so the next start() restores the saved account.
        ChatConnectionManager.stop(context)
        FlowChatHttp.resetCookies()
    }

    @Test
    fun signsInWithTheMailedCodeAfterAWrongOneConnectsAndLogsOutToTheEmailStep() {
        val user = backend.addUser(EMAIL, "Анна", "Смирнова")
        start().use {
            val code = steps.requestCode(EMAIL)
            // A six-digit code that always differs from the mailed one: 123456 gives 123457, and
            // 999999 wraps to 1000000 % 1000000 = 0, printed as 000000.
            steps.enterCode("%06d".format((code.toInt() + 1) % 1_000_000))
            steps.await("Неверный код")
            // A wrong code keeps the user on the code step, short of MainScreen.
            assertFalse(steps.shows("Чаты"))

            steps.enterCode(code)
            steps.awaitMainScreen()
            assertEquals(user.hash, runBlocking { SessionStore(context).readSessionOnce() }?.userHash)
            steps.awaitSocket(user.hash)

            // The server closes the socket: the close is answered and the socket is back well
            // before the client's 35 s ping timeout would notice.
            backend.socket.connected.clear()
            // Every socket the stub holds for this user is closed with 1001; the cleared connected
            // set makes the next awaitSocket wait for the client's reconnection.
            backend.socket.connections.getValue(user.hash).forEach { it.close(1001, "going away") }
            steps.awaitSocket(user.hash)

            // Log-out starts the login over at the e-mail step, not at the code just used.
            logOut()
            // The code step's button is gone, so the login restarted at the e-mail step.
            assertFalse(steps.shows("Продолжить"))
        }
    }

    @Test
    fun aTwoFactorUserGivesThePasswordAfterTheCode() {
        // A password on the stub user adds the password step after the code.
        backend.addUser(SECOND_EMAIL, "Борис", "Петров", password = "secret")
        start().use {
            steps.enterCode(steps.requestCode(SECOND_EMAIL))
            steps.await("Пароль")
            compose.onNode(hasSetTextAction()).performTextInput("wrong")
            compose.onNodeWithText("Войти").performClick()
            steps.await("Неверный пароль")
            // Replaces the typed "wrong" instead of appending to it.
            compose.onNode(hasSetTextAction()).performTextReplacement("secret")
            compose.onNodeWithText("Войти").performClick()

            steps.awaitMainScreen()
            assertEquals("Борис Петров", runBlocking { SessionStore(context).readSessionOnce() }?.userName)
        }
    }

    @Test
    fun aNewUserGivesItsNameAfterTheCode() {
        start().use {
            steps.enterCode(steps.requestCode("new@example.org"))
            steps.await("Создать аккаунт")
            // The first text field takes the first name, the second the last name.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Вера")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Орлова")
            // onNode needs exactly one toggleable node on this step, or the test fails here.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Создать аккаунт").performClick()

            steps.awaitMainScreen()
            val saved = runBlocking { SessionStore(context).readSessionOnce() }
            // The stub created this user only when the account was made, so its hash is read
            // afterwards.
            assertEquals(backend.users.getValue("new@example.org").hash, saved?.userHash)
            assertEquals("Вера Орлова", saved?.userName)
        }
    }

    @Test
    fun aNewStartRestoresTheSessionAndLogOutReturnsToLogin() {
        backend.addUser(EMAIL, "Анна", "Смирнова")
        // The first scenario is closed before endProcess, as a process would be gone.
        val user = start().use { steps.signIn(EMAIL) }
        endProcess()
        // Cleared so awaitSocket below sees only the restored start's connection.
        backend.socket.connected.clear()

        start().use {
            steps.awaitMainScreen()
            assertFalse(steps.shows("Получить код"))
            // The socket sends the restored cookies only (a saved fc_session puts no token in its URL).
            steps.awaitSocket(user.hash)

            logOut()
        }
        endProcess()
        // A third start lands on login, so log-out also removed the saved session, not just the
        // screen.
        start().use { steps.await("Получить код") }
    }

    @Test
    fun signsInWithYandexThroughItsAuthorizePage() {
        val account = backend.yandex.addAccount("yana", "Яна", "Иванова")
        start().use { scenario ->
            var launched: Intent? = null
            // Kept to be put back after onNewIntent replaces the activity's intent.
            scenario.onActivity { launched = it.intent }
            steps.await("Войти с Яндекс ID")
            compose.onNodeWithText("Войти с Яндекс ID").performClick()
            var opened: Intent? = null
            compose.waitUntil(10_000) {
                // The first intent found is kept, so a later empty poll cannot overwrite it with
                // null.
                scenario.onActivity { opened = opened ?: shadowOf(it).nextStartedActivity }
                opened != null
            }
            val authorizeUrl = requireNotNull(opened?.dataString)
            assertTrue(authorizeUrl, authorizeUrl.startsWith("https://oauth.yandex.ru/authorize?"))

            // The browser's part: the stand-in's login form, then its redirect back to the app.
            val browser = OkHttpClient.Builder().followRedirects(false).build()
            val pageUrl = backend.yandex.browserUrl(authorizeUrl)
            val form = browser.newCall(Request.Builder().url(pageUrl).build()).execute().use { it.body!!.string() }
            assertTrue(form, form.contains("name=\"login\""))
            // The login matches the account added above, and the stub answers with a redirect to
            // the app's callback.
            val redirect = browser.newCall(Request.Builder().url("$pageUrl&login=yana").build()).execute()
                .use { it.header("Location") }
            // The redirect is handed to the running activity through onNewIntent as a VIEW intent.
            val callback = Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, callback)
                // ActivityScenario knows its activity by the intent it launched, which onNewIntent's
                // setIntent replaced; it is put back so the scenario can still close the activity.
                it.intent = launched
            }

            steps.awaitMainScreen()
            val user = backend.users.getValue(account.email)
            // The stub links the Yandex account id to the app user it signed in as.
            assertEquals(user.hash, backend.yandex.links[account.id])
            assertEquals("Яна Иванова", runBlocking { SessionStore(context).readSessionOnce() }?.userName)
            steps.awaitSocket(user.hash)
        }
    }

    @Test
    fun addsASecondAccountFromTheProfileAndSwitchesBackToTheFirst() {
        backend.addUser(EMAIL, "Анна", "Смирнова")
        backend.addUser(SECOND_EMAIL, "Борис", "Петров")
        start().use {
            val first = steps.signIn(EMAIL)
            steps.awaitSocket(first.hash)
            openAccountSwitcher()
            compose.onNodeWithText(context.getString(R.string.account_switcher_add)).performClick()

            // The add-account login is drawn over MainScreen; it closes once the second account is saved.
            backend.socket.connected.clear()
            steps.enterCode(steps.requestCode(SECOND_EMAIL))
            val second = backend.users.getValue(SECOND_EMAIL)
            awaitCurrentUser(second.hash)
            steps.awaitSocket(second.hash)
            // Saved accounts keep their order of adding: first, then second.
            assertEquals(listOf(first.hash, second.hash), runBlocking { SessionStore(context).savedAccounts.first() }.map { it.userHash })

            backend.socket.connected.clear()
            openAccountSwitcher()
            // The first account is picked by its display name in the switcher.
            compose.onNodeWithText("Анна Смирнова").performClick()
            awaitCurrentUser(first.hash)
            steps.awaitSocket(first.hash)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDarkThemePaintsTheScreenBehindTheTabs() {
        backend.addUser(EMAIL, "Анна", "Смирнова")
        val preferences = AppPreferences(context)
        // The theme is a stored preference that outlives the test, hence the reset to LIGHT in
        // finally.
        runBlocking { preferences.setThemeMode(AppThemeMode.DARK) }
        try {
            start().use { scenario ->
                steps.signIn(EMAIL)
                // The last node with this text is clicked, as in logOut.
                compose.onAllNodesWithText("Настройки").onLast().performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForIdle()
                scenario.onActivity {
                    // The left margin beside the settings cards, half way down.
                    val bitmap = it.window.decorView.drawToBitmap()
                    // On the 411 x 891 dp phone at 2x the bitmap is about 822 x 1782 px, so the
                    // pixel read is near (2, 891), in the left margin.
                    assertEquals(FlowChatPalettes.dark.bg.toArgb(), bitmap.getPixel(2, bitmap.height / 2))
                }
            }
        } finally {
            runBlocking { preferences.setThemeMode(AppThemeMode.LIGHT) }
        }
    }

    /** The settings tab's log-out row, the last one of its list; the login screen follows. */
    private fun logOut() {
        compose.onAllNodesWithText("Настройки").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The list is scrolled until the log-out row is composed and on screen before it is
        // clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Выйти"))
        compose.onNodeWithText("Выйти").performClick()
        steps.await("Получить код")
    }

    /** compose.waitUntil alone runs no main-looper work, where the save's DataStore edit runs. */
    private fun awaitCurrentUser(userHash: String) = compose.waitUntil(10_000) {
        // Each poll runs the main looper's pending work, letting the session save finish before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { SessionStore(context).readSessionOnce() }?.userHash == userHash
    }

    /** The Profile tab in the bottom bar, then its header's switcher button. */
    private fun openAccountSwitcher() {
        compose.onAllNodesWithText("Профиль").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The switcher's title must show before rows in it are clicked.
        compose.onNodeWithContentDescription("Помощь").performClick()
        steps.await(context.getString(R.string.account_switcher_title))
    }

    private companion object {
        /**
         * Both addresses are stub accounts added per test; the second serves the password and
         * switch tests.
         */
        const val EMAIL = "anna@example.org"
        const val SECOND_EMAIL = "boris@example.org"
    }
}
