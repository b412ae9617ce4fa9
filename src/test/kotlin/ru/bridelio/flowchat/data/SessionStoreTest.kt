package ru.bridelio.flowchat.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/** Sign-in, account switching and logout rest on the saved sessions and the cookies they set. */
@RunWith(RobolectricTestRunner::class)
// The plain Application hosts these tests, without FlowChatApplication's start-up work.
@Config(application = Application::class)
class SessionStoreTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun cookies(): Map<String, String> =
        FlowChatHttp.cookieManager.cookieStore.get(URI("${FlowChatHttp.apiBaseUrl}/"))
            .associate { it.name to it.value }

    private fun user(id: Int, hash: String) = AuthUserDto(id, hash, "User $id", "user$id", "u$id@example.org")

    @Test
    fun accountsSwitchAndRemoveWithTheirCookies() = runBlocking {
        val store = SessionStore(context)
        store.save(user(1, "hash1"), LoginCookiesDto("sec1", "tok1", "fc1"))
        store.save(user(2, "hash2"), LoginCookiesDto("sec2", "", "fc2"))
        assertEquals("hash2", store.readSessionOnce()?.userHash)
        assertEquals(listOf("hash1", "hash2"), store.savedAccounts.first().map { it.userHash })
        // A blank auth token is replaced by the user hash.
        assertEquals(mapOf("secure_session" to "sec2", "auth_token" to "hash2", "fc_session" to "fc2"), cookies())

        assertFalse(store.switchTo("unknown"))
        assertEquals("hash2", store.readSessionOnce()?.userHash)

        // Whoever reacts to the new session (the chat socket's start) already finds its cookies.
        val cookiesSeen = async(Dispatchers.Unconfined) { store.session.first { it?.userHash == "hash1" }.let { cookies() } }
        assertTrue(store.switchTo("hash1"))
        assertEquals("fc1", cookiesSeen.await()["fc_session"])
        val current = store.readSessionOnce()!!
        assertEquals(1, current.userId)
        assertEquals("sec1", current.secureSession)
        assertEquals(mapOf("secure_session" to "sec1", "auth_token" to "hash1", "fc_session" to "fc1"), cookies())

        // Removing another account keeps the current session.
        store.removeAccount("hash2")
        assertEquals("hash1", store.readSessionOnce()?.userHash)
        assertEquals(listOf("hash1"), store.savedAccounts.first().map { it.userHash })

        // Logging out drops the current account and its cookies.
        store.clear()
        assertNull(store.readSessionOnce())
        assertEquals(emptyList<String>(), store.savedAccounts.first().map { it.userHash })
        assertEquals(emptyMap<String, String>(), cookies())

        // Cookies come back from the stored session on the next process start.
        store.save(user(3, "hash3"), LoginCookiesDto("sec3", "tok3", "fc3"))
        FlowChatHttp.resetCookies()
        store.restoreHttpCookies()
        assertEquals(mapOf("secure_session" to "sec3", "auth_token" to "hash3", "fc_session" to "fc3"), cookies())
    }

    // The preferences outlive the test (one DataStore per process), and apps started by later tests read them.
    @After
    fun forgetPreferences() = runBlocking<Unit> { context.appPrefsDataStore.edit { it.clear() } }

    @Test
    fun preferencesReadBackWhatTheSettersStore() = runBlocking {
        val prefs = AppPreferences(context)
        prefs.setThemeMode(AppThemeMode.AMOLED)
        prefs.setLanguage(AppLanguage.EN)
        prefs.setChatThemePreset(ChatThemePreset.Lava)
        prefs.setE2ePolicy(E2ePolicy.Require)
        prefs.setChatMessageTextScale(2f)
        prefs.setProxySettings(ProxySettings(enabled = true, host = " proxy.example ", port = 70000, username = "u", password = " p "))
        assertEquals(AppThemeMode.AMOLED, prefs.themeMode.first())
        assertEquals(AppLanguage.EN, prefs.language.first())
        assertEquals(ChatThemePreset.Lava, prefs.chatThemePreset.first())
        assertEquals(E2ePolicy.Require, prefs.e2ePolicy.first())
        assertEquals(1.45f, prefs.chatMessageTextScale.first())
        assertEquals(
            ProxySettings(enabled = true, host = "proxy.example", port = 65535, username = "u", password = " p "),
            prefs.readProxySettingsOnce(),
        )
    }
}
