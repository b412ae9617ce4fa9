/*
 * Unit-tests FeedViewModel against a MockWebServer. The server's dispatcher routes each request by
 * its method and query: POSTs get the swappable actionReply, search requests get a fixed one-post
 * result, and feed_sort requests get the pages map entry for their sort mode and offset. Every
 * feed request is also recorded, so tests can check which offset was asked for. Each test fills
 * pages, calls start and then drives the view model, using awaitUntil to run the main looper until
 * the state matches. The server's URL reaches the app through a system property that is set in
 * setUp and cleared in tearDown.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.data.FeedListCache
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.FeedSortMode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The feed jobs rest on FeedViewModel: paging and sort, optimistic like/bookmark with rollback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedViewModelTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server and its own
     * maps.
     */
    private val server = MockWebServer()
    /**
     * Appended on the server's dispatcher thread while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val feedRequests = CopyOnWriteArrayList<RecordedRequest>()

    /** Posts per sort mode and offset; an absent page is empty. */
    private val pages = mutableMapOf<Pair<String, String>, JSONArray>()

    /**
     * Written by the test thread and read on the dispatcher thread.
     */
    @Volatile private var actionReply: MockResponse = MockResponse().setBody("""{"ok":true}""")

    private lateinit var viewModel: FeedViewModel

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val sort = url.queryParameter("feed_sort")
                return when {
                    // Every POST, whether like, bookmark or any other action, gets the same reply.
                    request.method == "POST" -> actionReply
                    url.queryParameter("search") != null ->
                        MockResponse().setBody(JSONObject().put("posts", posts("s", 0..0)).toString())
                    sort != null -> {
                        feedRequests += request
                        // The offset must be present (the !! throws otherwise); a sort and offset
                        // pair with no entry gets an empty posts array.
                        val posts = pages[sort to url.queryParameter("offset")!!] ?: JSONArray()
                        MockResponse().setBody(JSONObject().put("posts", posts).toString())
                    }
                    else -> MockResponse().setBody("""{"ok":true,"notifications":[],"unread_count":0}""")
                }
            }
        }
        server.start()
        System.setProperty("flowchat.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("flowchat.server")
        server.shutdown()
    }

    /**
     * Builds posts named prefix plus index. For example, posts("r", 19..23) gives r19 to r23, each
     * with 2 likes, liked as given and not bookmarked.
     */
    private fun posts(prefix: String, range: IntRange, liked: Boolean = false) = JSONArray().apply {
        range.forEach { i ->
            put(
                JSONObject().put("post_hash", "$prefix$i").put("author_name", "Анна").put("body", "post $i")
                    .put("likes_count", 2).put("liked", liked).put("bookmarked", false),
            )
        }
    }

    private fun start() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        viewModel = FeedViewModel(FeedRepository(OkHttpClient()), FeedListCache(context), context)
        // Waits for the first load to finish, either as a load or as a refresh.
        awaitUntil { !viewModel.state.value.loading && !viewModel.state.value.refreshing }
    }

    /**
     * Robolectric's main looper stays paused, so each pass idles it to run queued work, then
     * sleeps 5 ms to give OkHttp's threads time. After 10 s it fails and shows the current state.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) fail("state never reached: ${viewModel.state.value}")
            Thread.sleep(5)
        }
    }

    /**
     * Throws if the post is not in the current list.
     */
    private fun post(hash: String) = viewModel.state.value.posts.first { it.postHash == hash }

    @Test
    fun pagesFollowTheServerOffsetAndASortChangeStartsOver() {
        // The first page is full (20 posts), so more may follow; the second repeats one post.
        pages["recommended" to "0"] = posts("r", 0..19)
        // The second page holds r19 to r23, so 5 posts, one of which (r19) repeats the end of the
        // first page; merged, they must give r0 to r23, 24 posts.
        pages["recommended" to "20"] = posts("r", 19..23)
        pages["recent" to "0"] = posts("n", 0..2)
        start()
        assertEquals(20, viewModel.state.value.posts.size)
        assertTrue(viewModel.state.value.hasMore)

        viewModel.loadMore()
        awaitUntil { !viewModel.state.value.loadingMore && viewModel.state.value.posts.size > 20 }
        // The second request's offset is 20, the number of posts the first page held.
        assertEquals("20", feedRequests.last().requestUrl!!.queryParameter("offset"))
        // The repeated post is listed once; a short page ends paging.
        assertEquals((0..23).map { "r$it" }, viewModel.state.value.posts.map { it.postHash })
        assertFalse(viewModel.state.value.hasMore)
        val requestsBefore = feedRequests.size
        viewModel.loadMore()
        shadowOf(Looper.getMainLooper()).idle()
        // With hasMore false, loadMore sends no request at all.
        assertEquals(requestsBefore, feedRequests.size)

        viewModel.setSortMode(FeedSortMode.RECENT)
        awaitUntil { viewModel.state.value.posts.firstOrNull()?.postHash == "n0" }
        val last = feedRequests.last().requestUrl!!
        // A sort change starts again from offset 0 of the new sort mode.
        assertEquals("recent" to "0", last.queryParameter("feed_sort") to last.queryParameter("offset"))
        assertEquals(listOf("n0", "n1", "n2"), viewModel.state.value.posts.map { it.postHash })
        assertEquals(FeedSortMode.RECENT, viewModel.state.value.sortMode)
    }

    @Test
    fun openingTheNotificationsEndsASearchAndBringsTheFeedBack() {
        pages["recommended" to "0"] = posts("p", 0..1)
        start()
        viewModel.toggleSearchOverlay()
        viewModel.setSearchQuery("post")
        // The query runs once typing has paused for 380 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The search reply replaces the feed with the single post s0.
        awaitUntil { viewModel.state.value.posts.map { it.postHash } == listOf("s0") }

        viewModel.toggleNotificationsPanel()
        assertFalse(viewModel.state.value.searchOpen)
        // Closing the search also reloads the feed, bringing back p0 and p1.
        awaitUntil { !viewModel.state.value.searchActive && viewModel.state.value.posts.map { it.postHash } == listOf("p0", "p1") }
    }

    @Test
    fun likeShowsAtOnceTakesTheServersCountAndRollsBackOnFailure() {
        pages["recommended" to "0"] = posts("p", 0..1)
        start()

        actionReply = MockResponse().setBody("""{"ok":true,"liked":true,"likes_count":7}""")
        viewModel.toggleLike("p0")
        // Optimistic: liked with one more like before the server answers.
        assertTrue(post("p0").liked)
        // The optimistic count is the old 2 plus 1, which gives 3; the server's 7 then replaces
        // it.
        assertEquals(3, post("p0").likesCount)
        awaitUntil { post("p0").likesCount == 7 }
        assertTrue(post("p0").liked)

        actionReply = MockResponse().setResponseCode(500).setBody("""{"error":"server_error"}""")
        viewModel.toggleLike("p1")
        assertTrue(post("p1").liked)
        // A 500 reply rolls p1 back to not liked.
        awaitUntil { !post("p1").liked }
        // The values from before the tap come back, and the failure is reported.
        assertEquals(2, post("p1").likesCount)
        assertNotNull(viewModel.state.value.snackbar)
        // The rollback touches only p1; p0 keeps the like the server accepted.
        assertTrue(post("p0").liked)
    }

    @Test
    fun bookmarkShowsAtOnceAndRollsBackWhenTheServerRefuses() {
        pages["recommended" to "0"] = posts("p", 0..1)
        start()

        actionReply = MockResponse().setBody("""{"ok":true,"bookmarked":true}""")
        viewModel.toggleBookmark("p0")
        assertTrue(post("p0").bookmarked)
        // A successful bookmark also raises a snackbar; it is cleared so that the next check sees
        // only the failure's message.
        awaitUntil { viewModel.state.value.snackbar != null }
        assertTrue(post("p0").bookmarked)
        viewModel.clearSnackbar()

        actionReply = MockResponse().setBody("""{"ok":false,"error":"forbidden"}""")
        viewModel.toggleBookmark("p1")
        assertTrue(post("p1").bookmarked)
        awaitUntil { !post("p1").bookmarked }
        // An HTTP 200 reply with ok false still counts as a refusal: the bookmark is rolled back
        // and the server's error string becomes the snackbar text.
        assertEquals("forbidden", viewModel.state.value.snackbar)
    }
}
