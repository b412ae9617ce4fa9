package ru.bridelio.flowchat

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.bridelio.flowchat.stub.FlowChatStubServer

/**
 * The start command, `mvn -B test -Dtest=AppStart`: runs the app in its host, Robolectric, the way
 * a phone starts it. The stub backend starts first and `flowchat.server` points the app at it;
 * then FlowChatApplication and MainActivity come from the manifest through the launcher intent,
 * the main looper runs until the first screens have settled, and the window is written to
 * target/screens/start.png. It only hosts the app (AppStartTest checks what it shows); the name
 * keeps it out of the plain `mvn test` run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
class AppStart {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            AppHost.runMainLooper(Duration.ofSeconds(3))
            scenario.onActivity { activity -> AppHost.writeScreen(activity, "start") }
        }
    }

    companion object {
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

/** The host's part of a start, shared by AppStart and AppStartTest. */
internal object AppHost {
    /** A common phone screen: 411 x 891 dp at 2x. */
    const val PHONE = "w411dp-h891dp-port-xhdpi"

    /** Starts the stub backend and points the app's one server setting at it. */
    fun startBackend(): FlowChatStubServer =
        FlowChatStubServer().start().also { System.setProperty("flowchat.server", it.url) }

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
