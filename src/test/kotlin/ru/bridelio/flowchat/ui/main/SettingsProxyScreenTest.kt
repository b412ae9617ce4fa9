/*
 * Data runs in a loop: the screen's save callback launches updateProxySettings, the preferences
 * flow emits the new value, collectAsState recomposes, and the LaunchedEffect keyed on that value
 * calls FlowChatHttp.configureProxy. That loop is asynchronous, so the test waits on its results,
 * a snackbar, the stored settings and newClient().proxy, rather than on the click. An @After hook
 * writes Disabled back to both AppPreferences and FlowChatHttp.
 */
package ru.bridelio.flowchat.ui.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.updateProxySettings

/**
 * Settings ▸ Proxy: "save" with the proxy on and no server saves nothing and asks for the server;
 * with a server it stores the form, and HTTP clients built afterwards go through that SOCKS proxy
 * (wired as the app wires it: the stored settings go to FlowChatHttp.configureProxy).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = AppHost.PHONE)
class SettingsProxyScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun directAgain() {
        // The stored settings outlive the test (one DataStore per process), and apps started by
        // later tests read them.
        runBlocking { updateProxySettings(AppPreferences(ApplicationProvider.getApplicationContext()), ProxySettings.Disabled) }
        // configureProxy changes what every later newClient returns in this process, so it is
        // reset alongside the stored settings.
        FlowChatHttp.configureProxy(ProxySettings.Disabled)
    }

    @Test
    fun savingTheFormMakesNewClientsUseTheProxy() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val preferences = AppPreferences(activity)
        val snackbar = SnackbarHostState()
        activity.setContent {
            // Disabled until the first stored value arrives, so the form first renders with the
            // proxy off.
            val stored by preferences.proxySettings.collectAsState(initial = ProxySettings.Disabled)
            // Runs again each time stored changes, so a save reconfigures the clients.
            LaunchedEffect(stored) { FlowChatHttp.configureProxy(stored) }
            val scope = rememberCoroutineScope()
            // The callback launches in the composition's scope and returns before the write lands.
            SettingsProxyScreen(stored, { scope.launch { updateProxySettings(preferences, it) } }, snackbar)
        }
        fun text(id: Int) = activity.getString(id)
        // Nothing hosts the snackbar, so each message stays up until the test reads and dismisses it.
        fun takeSnackbar(): String {
            compose.waitUntil(10_000) { snackbar.currentSnackbarData != null }
            return snackbar.currentSnackbarData!!.visuals.message.also { snackbar.currentSnackbarData!!.dismiss() }
        }

        // Turns the proxy on without a host, so the next save has to be refused.
        compose.onNodeWithText(text(R.string.settings_proxy_enable)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_proxy_save)).performScrollTo().performClick()
        assertEquals(text(R.string.settings_proxy_host_required), takeSnackbar())
        // readProxySettingsOnce reads the store itself, so this shows the refusal came before any
        // write, not only in the UI.
        assertFalse(runBlocking { preferences.readProxySettingsOnce() }.enabled)

        compose.onNodeWithText(text(R.string.settings_proxy_host)).performScrollTo().performTextInput(" 127.0.0.1 ")
        // Replacement clears whatever the port field shows first, so the value is 9050 even if the
        // form prefilled one; typing would append.
        compose.onNodeWithText(text(R.string.settings_proxy_port)).performScrollTo().performTextReplacement("9050")
        compose.onNodeWithText(text(R.string.settings_proxy_username)).performScrollTo().performTextInput("user")
        compose.onNodeWithText(text(R.string.settings_proxy_password)).performScrollTo().performTextInput("pw")
        compose.onNodeWithText(text(R.string.settings_proxy_save)).performScrollTo().performClick()
        assertEquals(text(R.string.settings_proxy_saved), takeSnackbar())

        // Waits for the LaunchedEffect to have passed the saved settings to configureProxy; until
        // then newClient() has no proxy.
        compose.waitUntil(10_000) { FlowChatHttp.newClient().proxy != null }
        // Fields in the order filled above: enabled, host, port, username, password.
        assertEquals(ProxySettings(true, "127.0.0.1", 9050, "user", "pw"), runBlocking { preferences.readProxySettingsOnce() })
        // java.net.Proxy holds only type and address, so the credentials are checked through the
        // stored settings above, not here.
        assertEquals(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050)), FlowChatHttp.newClient().proxy)
    }
}
