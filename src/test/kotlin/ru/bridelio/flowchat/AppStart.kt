package ru.bridelio.flowchat

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer

/**
 * The start command, `mvn -B test -Dtest=AppStart`: runs the app in its host, Robolectric, the way
 * a phone starts it. The stub backend starts first, with one account, and `flowchat.server` points
 * the app at it; then FlowChatApplication and MainActivity come from the manifest through the
 * launcher intent, the main looper runs until the first screens have settled, and the window is
 * written to target/screens/start.png (the login screen's e-mail step). Then a user signs in as
 * that account through the screens, with the code the stub "mailed", and MainScreen, once its
 * chat WebSocket has connected, is written to target/screens/main.png. It only hosts the app
 * (AppStartTest and SignInTest check what it shows); the name keeps it out of the plain
 * `mvn test` run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppHost.startWorkManager()
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            AppHost.runMainLooper(Duration.ofSeconds(3))
            scenario.onActivity { activity -> AppHost.writeScreen(activity, "start") }

            val steps = LoginSteps(compose, backend)
            steps.awaitSocket(steps.signIn(START_EMAIL).hash)
            AppHost.runMainLooper(Duration.ofSeconds(1))
            scenario.onActivity { activity -> AppHost.writeScreen(activity, "main") }
        }
    }

    companion object {
        private const val START_EMAIL = "anna@example.org"
        private lateinit var backend: FlowChatStubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = AppHost.startBackend()
            backend.addUser(START_EMAIL, "Анна", "Смирнова")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppHost.stopBackend(backend)
    }
}

/** The host's part of a start, shared by AppStart and AppStartTest. */
internal object AppHost {
    /** A common phone screen: 411 x 891 dp at 2x. */
    const val PHONE = "w411dp-h891dp-port-xhdpi"

    /**
     * Starts the stub backend and points the app's one server setting at it. The stub checks the
     * mobile key this build carries (the build property flowchat.mobile.key, see pom.xml).
     */
    fun startBackend(): FlowChatStubServer =
        FlowChatStubServer(BuildConfig.FLOWCHAT_MOBILE_KEY).start().also { System.setProperty("flowchat.server", it.url) }

    /**
     * Runs the manifest's androidx.startup provider, which starts WorkManager on a phone before the
     * app runs and which Robolectric does not create by itself. Once per process, like the provider.
     */
    fun startWorkManager() {
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.bridelio.flowchat.androidx-startup")
        }
    }

    /**
     * The session DataStore and the chat connection outlive a test in this process: drop both. The
     * main looper runs first, so no app write to a DataStore is left waiting on it (the next test's
     * looper would never run it, and that store's later writes would wait behind it).
     */
    fun forgetSession(context: Context) = runBlocking {
        shadowOf(Looper.getMainLooper()).idle()
        val sessions = SessionStore(context)
        sessions.savedAccounts.first().forEach { sessions.removeAccount(it.userHash) }
        sessions.clear()
        ChatConnectionManager.stop(context)
    }

    fun stopBackend(backend: FlowChatStubServer) {
        System.clearProperty("flowchat.server")
        backend.stop()
    }

    /**
     * Advances the main looper in frame steps for [time], sleeping a little between steps so the
     * app's IO work (DataStore, HTTP to the stub) can finish and post back.
     */
    fun runMainLooper(time: Duration) {
        val step = Duration.ofMillis(50)
        repeat((time.toMillis() / step.toMillis()).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    /** Draws [activity]'s window into target/screens/[name].png and prints the path. */
    fun writeScreen(activity: Activity, name: String): File {
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        val bitmap = activity.window.decorView.drawToBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] ${activity.javaClass.name} on screen: $file")
        return file
    }
}

/** A user's steps on the login screen, shared by AppStart and SignInTest. */
internal class LoginSteps(private val compose: ComposeTestRule, private val backend: FlowChatStubServer) {
    fun shows(text: String): Boolean = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String) = compose.waitUntil(10_000) { shows(text) }

    /** Types [email] on the e-mail step, asks for a code and returns the one the stub mailed. */
    fun requestCode(email: String): String {
        await("Получить код")
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Получить код").performClick()
        await("Продолжить")
        return backend.sentCodes.getValue(email)
    }

    /** Types [code] into the first cell of the code step, which fills the row and submits it. */
    fun enterCode(code: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(code)
    }

    /** Waits for MainScreen and skips the first-launch onboarding drawn over it, if shown. */
    fun awaitMainScreen() {
        await("Чаты")
        if (shows("Пропустить")) compose.onNodeWithText("Пропустить").performClick()
        compose.waitUntil(10_000) { !shows("Пропустить") }
    }

    /**
     * Waits until the stub has seen [userHash]'s chat WebSocket connect, moving the main looper's
     * clock on meanwhile for the client's delayed work.
     */
    fun awaitSocket(userHash: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        userHash in backend.socket.connected
    }

    /** Signs in as the stub's existing user [email] with the mailed code; returns that user. */
    fun signIn(email: String): FlowChatStubServer.User {
        enterCode(requestCode(email))
        awaitMainScreen()
        return backend.users.getValue(email)
    }
}
