/*
 * Launches the whole app from its launcher intent with a session already saved, walks the UI to
 * Settings and then Security by its Russian labels, and checks two effects outside the UI: the
 * window's FLAG_SECURE bit and E2eRuntime's decision for an outgoing message. The backend is
 * started as a field, so each test instance has its own. tearDown puts the E2E policy back to
 * Automatic in both AppPreferences and E2eRuntime, forgets the session and stops the backend,
 * since these would otherwise carry into later tests.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.crypto.SealDecision
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore

/**
 * Settings ▸ Security in the signed-in app: the screen keeps its window secure (FLAG_SECURE), and
 * its E2E section switches the encryption mode to "require", which the runtime then applies to a
 * message for a peer without keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class SettingsSecurityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started per test instance, before the app is launched below.
     */
    private val backend = AppHost.startBackend()

    @After
    fun tearDown() {
        runBlocking { AppPreferences(context).setE2ePolicy(E2ePolicy.Automatic) }
        E2eRuntime.setPolicy(E2ePolicy.Automatic)
        AppHost.forgetSession(context)
        AppHost.stopBackend(backend)
    }

    @Test
    fun securityScreenIsSecureAndItsE2eModeSwitchReachesTheRuntime() {
        // Installed before the app launches, together with WorkManager on the next line.
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        val user = backend.addUser("secure@example.org", "Secure", "User")
        // Saved before launch so the app opens signed in as this user and shows Settings.
        runBlocking {
            SessionStore(context).save(AuthUserDto(user.id, user.hash, "Secure User", "secure", user.email), LoginCookiesDto("secure_sec", "", ""))
        }
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        // use closes the scenario, and the activity with it, even when a wait or assertion fails.
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            // Reads the flags on the activity's thread through onActivity; infix and binds tighter
            // than !=, so this is (flags and FLAG_SECURE) != 0, e.g. true for flags 0x2000.
            fun secure(): Boolean {
                var flags = 0
                scenario.onActivity { flags = it.window.attributes.flags }
                return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
            }
            compose.waitUntil(15_000) { shows("Настройки") }
            // Several nodes can carry the label; onLast picks the last in the tree, and the
            // OnClick semantics action runs without a touch gesture.
            compose.onAllNodesWithText("Настройки").onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { shows("Безопасность") }
            compose.onAllNodesWithText("Безопасность").onLast().performSemanticsAction(SemanticsActions.OnClick)
            // The E2E section's current mode label marks the Security screen as shown before
            // FLAG_SECURE is checked.
            compose.waitUntil(15_000) { shows("Автоматически") }
            assertTrue(secure())

            // After this click the required mode's label must appear.
            compose.onNodeWithText("Автоматически").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { shows("Только с шифрованием") }
            // Checked right after the label shows, with no further wait, so by then the policy
            // must have reached E2eRuntime and not only the preferences.
            assertEquals(SealDecision.Blocked, E2eRuntime.decideOutgoing("peer-without-keys", "hi", user.hash))
        }
    }
}
