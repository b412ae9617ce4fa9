/*
 * Drives the signed-in app under Robolectric against the shared stub backend and checks the feed's
 * notification panel and its deep links. Each test first seeds the stub over HTTP through
 * feedAction, acting as other users or other devices. It then launches MainActivity through
 * startSignedIn, either from the launcher or from a VIEW intent, and steers it through semantic
 * clicks. Results are read both from the screen and from the stub's own maps. The backend is
 * started once for the whole class, and each test's session is dropped afterwards. The cold-start
 * test briefly swaps the stub's MockWebServer dispatcher to hold back the first feed page.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.BuildConfig
import ru.bridelio.flowchat.MainActivity
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubChats
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The feed's notifications panel and the profile and group links, in the signed-in app against
 * the stub: the bell lists another user's like, its item opens the post, "mark all" clears the
 * panel; a profile link opens the author's profile and a group link joins the group; a post link
 * on a cold start shows its post above the first page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class FeedLinksTest {
    /**
     * Empty rule: activities are launched by ActivityScenario, and the rule only supplies the
     * Compose test hooks.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * startSignedIn saves a session for each test; this hands it to AppHost.forgetSession after
     * every test.
     */
    @After
    fun tearDown() = AppHost.forgetSession(context)

    /**
     * Counts matching nodes without asserting, so it can be polled and can test for elements that
     * may or may not appear.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = compose.waitUntil(15_000) { shows(text) }

    /**
     * Clicks the first match through the OnClick semantics action, so a text that appears on
     * several nodes still resolves to one target.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Posts [body] to feed.php as [user], the way another device of that user would. */
    private fun feedAction(user: FlowChatStubServer.User, body: JSONObject): JSONObject {
        // Registers the cookie value with the stub under the user's hash. The fc- prefix keeps
        // this session apart from the app- session that startSignedIn registers for the same user.
        backend.sessions["fc-${user.hash}"] = user.hash
        val request = Request.Builder().url("${backend.url}/feed.php").header("Cookie", "fc_session=fc-${user.hash}")
            .header("X-Mobile-Key", BuildConfig.FLOWCHAT_MOBILE_KEY)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // A fresh client per call; the response is closed by use, and a response without a body
        // fails at the !! rather than returning.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Starts the app signed in as [email] and waits for [shown], past the first-start tour. */
    private fun startSignedIn(email: String, intent: Intent? = null, shown: String = "Чаты"): ActivityScenario<Activity> {
        // The fake keystore and WorkManager are set up before the activity is launched.
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        val user = backend.users.getValue(email)
        backend.sessions["app-${user.hash}"] = user.hash
        // The third cookie, app-<hash>, is the session value registered with the stub on the line
        // above.
        runBlocking { SessionStore(context).save(AuthUserDto(user.id, user.hash, user.displayName, "", user.email), LoginCookiesDto("s-${user.hash}", "", "app-${user.hash}")) }
        // With no intent given, the app starts from its launcher intent; requireNotNull fails the
        // test if the package has none.
        val launch = intent ?: requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        return ActivityScenario.launch<Activity>(launch).also {
            await(shown)
            // The tour's skip label is clicked only if it is on screen, so launches that show no
            // tour go straight on.
            if (shows("Пропустить")) click("Пропустить")
        }
    }

    @Test
    fun theBellListsALikeWhoseItemOpensThePostAndMarkAllClearsThePanel() {
        val anna = backend.addUser("anna@example.org", "Анна", "")
        val bob = backend.addUser("bob@example.org", "Bob", "")
        // Anna creates the post, and Bob's like on it gives Anna the notification under test.
        val post = feedAction(anna, JSONObject().put("action", "create").put("body", "Чай в пять")).getJSONObject("post").getString("post_hash")
        feedAction(bob, JSONObject().put("action", "like").put("post_hash", post))
        // Dismissed from Anna's own feed, so only the notification can bring it back.
        feedAction(anna, JSONObject().put("action", "dismiss").put("post_hash", post))
        startSignedIn(anna.email).use {
            click("Лента")
            compose.onNodeWithContentDescription("Уведомления").performSemanticsAction(SemanticsActions.OnClick)
            await("Bob оценил(а) ваш пост")
            // Opening the panel alone marks every one of Anna's notifications read in the stub,
            // before any item is tapped.
            assertTrue(backend.http.feed.notifications.getValue(anna.hash).all { it.read })
            click("Bob оценил(а) ваш пост")
            // Tapping the item must both close the panel, so its line disappears, and show the
            // post's text.
            compose.waitUntil(15_000) { !shows("Bob оценил(а) ваш пост") && shows("Чай в пять") }

            compose.onNodeWithContentDescription("Уведомления").performSemanticsAction(SemanticsActions.OnClick)
            await("Прочитать все")
            compose.onNodeWithText("Прочитать все").performSemanticsAction(SemanticsActions.OnClick)
            await("Уведомлений пока нет")
            // After mark-all the stub keeps no entry for Anna at all: the map lookup gives null,
            // not an empty list.
            assertEquals(null, backend.http.feed.notifications[anna.hash])
        }
    }

    @Test
    fun aProfileLinkOpensTheAuthorAndAGroupLinkJoinsTheGroup() {
        val vera = backend.addUser("vera@example.org", "Вера", "")
        val bob = backend.addUser("bobcat@example.org", "Борис", "Котов")
        // Gives Bob the username that the @bobcat profile link names.
        backend.http.account.usernames[bob.hash] = "bobcat"
        // A group room owned by Bob, carrying the invite code that the group link uses, placed
        // straight into the stub's socket rooms.
        val room = StubChats.Room("group_team_1", "group", "Team Room").apply {
            members[bob.hash] = "owner"
            inviteCode = "teamroom"
        }
        backend.socket.rooms.rooms[room.hash] = room
        // The explicit class sends the VIEW intent to MainActivity rather than leaving it to
        // intent resolution.
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, MainActivity::class.java)

        // Each launch waits for the profile's full name or the room's title to appear, then closes
        // its activity before the next one starts.
        startSignedIn(vera.email, link("https://link.app.example/?u=@bobcat"), shown = "Борис Котов").close()
        startSignedIn(vera.email, link("https://app.example/?group=teamroom"), shown = "Team Room").close()
        // The join is checked on the stub's room object itself, not on the screen.
        assertTrue(room.members.containsKey(vera.hash))
    }

    @Test
    fun aPostLinkOnAColdStartShowsThePostAboveTheFirstPage() {
        val anna = backend.addUser("anna.post@example.org", "Анна", "")
        val olga = backend.addUser("olga@example.org", "Ольга", "")
        val post = feedAction(anna, JSONObject().put("action", "create").put("body", "Старый пост")).getJSONObject("post").getString("post_hash")
        feedAction(anna, JSONObject().put("action", "create").put("body", "Свежий пост"))
        // Dismissed from Olga's feed, so her first page doesn't hold it and only the link brings it.
        feedAction(olga, JSONObject().put("action", "dismiss").put("post_hash", post))
        // The first page is held until the linked post has come and the feed has scrolled to it.
        val server = FlowChatStubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(backend) as MockWebServer
        val firstPage = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only feed page loads carry feed_sort; they wait, for up to 30 s, on the
                // dispatcher thread until the latch opens. Every other request goes to the stub at
                // once.
                if (request.requestUrl?.queryParameter("feed_sort") != null) firstPage.await(30, TimeUnit.SECONDS)
                return backend.dispatch(request)
            }
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://post.app.example/?post=$post")).setClass(context, MainActivity::class.java)
        try {
            // The launch waits for the linked post's text while the first page is still held back.
            startSignedIn(olga.email, link, shown = "Старый пост").use {
                compose.waitForIdle()
                // The first page is released only once the UI is idle with the linked post shown.
                firstPage.countDown()
                await("Свежий пост")
                // The newer post comes from the first page; the older post, dismissed from Olga's
                // feed, can only have come from the link, and it must still be shown.
                assertTrue(shows("Старый пост"))
            }
        } finally {
            // Opened again in case the test failed early, so that no dispatcher thread is left
            // waiting.
            firstPage.countDown()
            // The stub is the dispatcher again, because the backend is shared by every test in
            // this class.
            server.dispatcher = backend
        }
    }

    companion object {
        /**
         * One stub backend for the whole class, started before the first test and stopped after
         * the last.
         */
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
