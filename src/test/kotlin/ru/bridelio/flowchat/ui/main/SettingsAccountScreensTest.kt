/*
 * Hosts single Compose screens in a bare ComponentActivity against FlowChatStubServer and checks
 * their results outside the UI: the stub's in-memory bots and, for the export, Robolectric's
 * MediaStore. The stub, a signed-in user and the session cookie are set up in field initializers,
 * so each test instance gets a fresh stub that the screen's client reaches through the
 * flowchat.server property; tearDown drops the cookies and stops it. A SnackbarHostState that no
 * host shows collects the screens' messages, which takeSnackbar reads one at a time.
 */
package ru.bridelio.flowchat.ui.main

import android.content.ContentUris
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.stub.FlowChatStubServer

/**
 * Settings ▸ Bots and Settings ▸ Privacy's data export, signed in against the stub backend: a bot
 * created on the screen shows its token and is listed; the export lands in Downloads/FlowChat.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = AppHost.PHONE)
class SettingsAccountScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started in the initializer so its url is known before the property is set and before any
     * client is built.
     */
    private val stub = FlowChatStubServer(log = {}).start().also { System.setProperty("flowchat.server", it.url) }
    /**
     * Registers the user and maps fc-me to its hash by hand, skipping sign-in; cookies are reset
     * first so only fc-me is sent.
     */
    private val me = stub.addUser("me@example.org", "Me", "Self").also {
        stub.sessions["fc-me"] = it.hash
        FlowChatHttp.resetCookies()
        FlowChatHttp.applySessionCookies("", "", "fc-me")
    }
    /**
     * setup() takes the activity to resumed, so the tests can call setContent on it.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val snackbar = SnackbarHostState()

    @After
    fun tearDown() {
        FlowChatHttp.resetCookies()
        AppHost.stopBackend(stub)
    }

    private fun text(id: Int) = activity.getString(id)

    // Nothing hosts the snackbar, so each message stays up until the test reads and dismisses it.
    private fun takeSnackbar(): String {
        compose.waitUntil(10_000) { snackbar.currentSnackbarData != null }
        // The message is read before dismiss; dismissing frees the host state for the next
        // snackbar a screen shows.
        return snackbar.currentSnackbarData!!.visuals.message.also { snackbar.currentSnackbarData!!.dismiss() }
    }

    @Test
    fun aBotCreatedOnTheScreenShowsItsTokenAndIsListed() {
        activity.setContent { SettingsBotsScreen(FlowChatHttp.newClient(), snackbar) }
        val create = text(R.string.settings_bots_create_btn)
        // runCatching turns assertIsEnabled's throw into false, so the wait also covers the button
        // not existing yet.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(create).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(text(R.string.settings_bots_username)).performTextInput("helper_bot")
        compose.onNodeWithText(text(R.string.settings_bots_name)).performTextInput("Helper")
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText(create).performScrollTo().performClick()

        val shown = takeSnackbar()
        // single() fails if the stub holds no bot or several after the click; the snackbar must
        // carry that one bot's token.
        assertEquals("Бот создан: ${stub.http.settings.bots.values.single().token}", shown)
        // Counting matches serves as the wait condition, since onNodeWithText would throw while
        // the list has not yet shown the new bot.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("@helper_bot").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Helper").assertExists()
    }

    @Test
    fun theExportedFileInDownloadsHoldsTheAccount() {
        activity.setContent { SettingsPrivacyScreen(PrivacyRepository(FlowChatHttp.newClient()), snackbar) }
        // useUnmergedTree matches the label's own text node rather than the merged button node.
        compose.onNodeWithText(text(R.string.settings_export_data_btn), useUnmergedTree = true).performScrollTo().performClick()
        assertEquals(text(R.string.settings_export_data_done), takeSnackbar())

        // Robolectric's media store holds the download.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val resolver = activity.contentResolver
        // The first row of the Downloads collection is taken as the export; !! fails the test if
        // the query gives no cursor.
        val (id, folder) = resolver.query(downloads, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) to it.getString(1) }
        // trimEnd accepts RELATIVE_PATH with or without a trailing slash, e.g.
        // "Download/FlowChat/".
        assertEquals("Download/FlowChat", folder.trimEnd('/'))
        val saved = resolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.use { String(it.readBytes()) }
        // The file parses as JSON whose account.email must be the signed-in user's, which addUser
        // stored lowercased.
        assertEquals(me.email, JSONObject(saved).getJSONObject("account").getString("email"))
    }
}
