/*
 * Drives FeedRepository against a MockWebServer whose URL is put in the flowchat.server property
 * before the repository is built. Each test queues canned replies with reply, makes repository
 * calls, then reads the requests back with takeRequest to check method, path, query and JSON body.
 * Replies and requests are both handled first-in first-out, so queue order must match call order.
 * Error cases check the ApiException code and httpStatus that the repository derives from status
 * and body.
 */
package ru.bridelio.flowchat.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feed jobs rest on FeedRepository's requests to feed.php and its error mapping. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedRepositoryTest {
    private val server = MockWebServer()
    private lateinit var repository: FeedRepository

    @Before
    fun setUp() {
        server.start()
        // The property is cleared again in tearDown, so later tests do not reach this server.
        System.setProperty("flowchat.server", server.url("/").toString())
        repository = FeedRepository(OkHttpClient())
    }

    @After
    fun tearDown() {
        System.clearProperty("flowchat.server")
        server.shutdown()
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Builds one post object in which only the hash varies.
     */
    private fun post(hash: String) = JSONObject()
        .put("post_hash", hash).put("author_name", "Анна").put("body", "hi").put("likes_count", 2)

    @Test
    fun feedPageIsReadWithSortAndPagingAndEndsOnAShortPage() = runBlocking {
        // Four posts: a, a blank hash, a again, and b.
        val posts = org.json.JSONArray().put(post("a")).put(post("")).put(post("a")).put(post("b"))
        reply(200, JSONObject().put("posts", posts).toString())

        // Offset 40 is sent as given, with a fixed limit of 20. Four posts against that limit form
        // a short page, so hasMore is false.
        val page = repository.loadFeed(offset = 40, sortMode = FeedSortMode.RECENT)

        val req = server.takeRequest()
        assertEquals("GET", req.method)
        assertEquals("/feed.php", req.requestUrl!!.encodedPath)
        assertEquals("20", req.requestUrl!!.queryParameter("limit"))
        assertEquals("40", req.requestUrl!!.queryParameter("offset"))
        assertEquals("recent", req.requestUrl!!.queryParameter("feed_sort"))
        // The blank hash is dropped and the repeat of "a" is kept once.
        assertEquals(listOf("a", "b"), page.posts.map { it.postHash })
        assertFalse(page.hasMore)
    }

    @Test
    fun writesPostOneJsonActionAndReturnTheServersState() = runBlocking {
        // Three replies are queued for the three calls below, in the same order.
        reply(200, """{"ok":true,"liked":true,"likes_count":7}""")
        reply(200, """{"ok":true,"poll":{"question":"Q","options":[{"id":1,"text":"x","votes":1},{"id":2,"text":"y","votes":3}],"total_votes":4,"my_option_ids":[2]}}""")
        reply(200, """{"ok":true,"bookmarked":false}""")

        // toggleLike returns the liked flag and the count as a pair. votePoll returns the poll
        // parsed from the reply, and toggleBookmark returns the bookmarked flag.
        assertEquals(true to 7, repository.toggleLike("p1"))
        val poll = repository.votePoll("p1", listOf(2))!!
        assertFalse(repository.toggleBookmark("p1"))

        val like = server.takeRequest()
        assertEquals("POST", like.method)
        assertTrue(like.getHeader("Content-Type")!!.startsWith("application/json"))
        val likeBody = JSONObject(like.body.readUtf8())
        assertEquals("like", likeBody.getString("action"))
        assertEquals("p1", likeBody.getString("post_hash"))
        val vote = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("poll_vote", vote.getString("action"))
        assertEquals(2, vote.getJSONArray("option_ids").getInt(0))
        // Percent is votes over total_votes: 1 of 4 gives 25 and 3 of 4 gives 75.
        assertEquals(listOf(25, 75), poll.options.map { it.percent })
        assertEquals("bookmark", JSONObject(server.takeRequest().body.readUtf8()).getString("action"))
    }

    @Test
    fun aQuizKeepsItsCorrectAnswerPastBlankOptions() = runBlocking {
        reply(200, """{"ok":true,"post":{"post_hash":"p","body":""}}""")
        // Correct index 2 points at B. Once the blank middle option is dropped, B sits at index 1,
        // so the index sent is 1.
        val quiz = FeedPollDraft("Q", listOf("A", " ", "B"), quizMode = true, correctOptionIndices = setOf(2))
        repository.publishPost(ApplicationProvider.getApplicationContext(), FeedComposeDraft(text = "", poll = quiz))
        val poll = JSONObject(server.takeRequest().body.readUtf8()).getJSONObject("poll")
        assertEquals("[\"A\",\"B\"]", poll.getJSONArray("options").toString())
        assertEquals("[1]", poll.getJSONArray("correct_option_indices").toString())
    }

    @Test
    fun failuresBecomeApiExceptionsWithTheServersErrorOrTheStatus() = runBlocking {
        // These four replies serve the four calls that reach the server. The two input checks at
        // the end never send, which the request count of 4 confirms.
        reply(403, """{"ok":false,"error":"forbidden"}""")
        reply(502, "<html>bad gateway</html>")
        reply(200, """{"ok":false,"error":"not_allowed"}""")
        reply(200, """{"ok":true,"error":"late"}""")

        // Runs one call and requires an ApiException with exactly this code and httpStatus.
        fun expect(code: String, status: Int, call: suspend () -> Unit) = runBlocking {
            try {
                call()
                fail("expected $code")
            } catch (e: ApiException) {
                assertEquals(code, e.code)
                assertEquals(status, e.httpStatus)
            }
        }
        // A JSON error on a non-2xx status gives the body's error with that status. A non-JSON
        // body gives http_ plus the status. An error in a 200 reply carries httpStatus 0.
        expect("forbidden", 403) { repository.toggleLike("p") }
        expect("http_502", 502) { repository.loadComments("p") }
        expect("not_allowed", 0) { repository.deletePost("p") }
        // An error wins even when ok is true.
        expect("late", 0) { repository.setPostPinned("p", true) }
        // Input checks fail before any request.
        expect("no_option", 0) { repository.votePoll("p", emptyList()) }
        expect("empty_name", 0) { repository.createBookmarkCollection("  ") }
        assertEquals(4, server.requestCount)
    }

    @Test
    fun postAnalyticsAreReadPerPostAsViewsByDay() = runBlocking {
        // The second entry has an unparseable date and no reach, yet it is still kept with its 9
        // views. The next reply refuses the second call.
        reply(200, """{"ok":true,"post_hash":"p1","series":[{"date":"2026-01-02","views":5,"reach":4},{"date":"bad","views":9}]}""")
        reply(200, """{"ok":false,"error":"not_owner"}""")

        val series = repository.loadPostAnalytics("p1")

        val req = server.takeRequest()
        assertEquals("GET", req.method)
        // The post hash travels as the post_analytics query parameter of a GET.
        assertEquals("p1", req.requestUrl!!.queryParameter("post_analytics"))
        assertEquals(listOf(5, 9), series.map { it.views })
        // An unparseable date is shown as sent.
        assertEquals("bad", series[1].dateLabel)
        try {
            repository.loadPostAnalytics("p2")
            fail("expected not_owner")
        } catch (e: ApiException) {
            assertEquals("not_owner", e.code)
        }
    }
}
