/*
 * Tests AuthorProfileViewModel against a MockWebServer whose dispatcher plays the backend. POST
 * requests are follow calls: each is recorded as a JSON body and answered with whatever
 * followReply holds at that moment. Every other request is a profile fetch: it is recorded, then
 * answered with a profile built for its author_profile query parameter, or with a 500 while
 * profileFails is set. setUp sets the flowchat.server system property to the server's URL before
 * each test builds its view model, and tearDown clears it. The view model answers asynchronously,
 * so awaitUntil runs the main looper until a state condition holds.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Application
import android.os.Looper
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
import ru.bridelio.flowchat.data.FeedRepository
import java.util.concurrent.CopyOnWriteArrayList

/** The author profile overlay rests on AuthorProfileViewModel: one author's header and posts, follow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthorProfileViewModelTest {
    private val server = MockWebServer()
    /**
     * The dispatcher fills these lists on the server's own threads while the test reads them,
     * hence the concurrent list type.
     */
    private val profileRequests = CopyOnWriteArrayList<RecordedRequest>()
    private val followBodies = CopyOnWriteArrayList<JSONObject>()

    /**
     * Volatile because the test thread flips these mid-test and the dispatcher thread reads them
     * on the next request.
     */
    @Volatile private var profileFails = false
    @Volatile private var followReply: MockResponse = MockResponse().setBody("""{"ok":true}""")

    private lateinit var viewModel: AuthorProfileViewModel

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "POST") {
                    // A follow body that is not a JSON object would throw here, inside the
                    // dispatcher.
                    followBodies += JSONObject(request.body.readUtf8())
                    return followReply
                }
                profileRequests += request
                if (profileFails) return MockResponse().setResponseCode(500).setBody("""{"error":"server_error"}""")
                // A fetch without the author_profile parameter gets a 404 instead of a profile.
                val hash = request.requestUrl!!.queryParameter("author_profile")
                    ?: return MockResponse().setResponseCode(404)
                // Each post's hash doubles as its body, and every post carries the requested
                // author's hash.
                val post = { h: String -> JSONObject().put("post_hash", h).put("author_hash", hash).put("body", h) }
                return MockResponse().setBody(
                    JSONObject()
                        .put(
                            "profile",
                            JSONObject().put("user_hash", hash).put("display_name", "Анна").put("username", "anna")
                                .put("posts_count", 3).put("followers_count", 4).put("follows_available", true),
                        )
                        // The server repeats a post; the view model lists it once.
                        .put("posts", JSONArray().put(post("a1")).put(post("a2")).put(post("a1")))
                        .put("pinned_posts", JSONArray().put(post("a2")))
                        .put("pinned_available", true)
                        .toString(),
                )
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

    private fun awaitUntil(condition: () -> Boolean) {
        // Ten seconds in all; past that the test fails rather than hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Queued main-thread tasks run only when the looper is idled, so each pass lets
            // pending state updates land before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            // The message carries the last state seen, to show which field never changed.
            if (System.currentTimeMillis() > deadline) fail("state never reached: ${viewModel.state.value}")
            Thread.sleep(5)
        }
    }

    @Test
    fun openingAnAuthorLoadsThatAuthorsHeaderAndPostsAndFollowTakesTheServersAnswer() {
        viewModel = AuthorProfileViewModel("u42", FeedRepository(OkHttpClient()))
        awaitUntil { !viewModel.state.value.loading }
        val state = viewModel.state.value
        assertEquals("u42", profileRequests.single().requestUrl!!.queryParameter("author_profile"))
        assertEquals("u42", state.profile!!.userHash)
        assertEquals("Анна", state.profile!!.displayName)
        assertEquals(listOf("a1", "a2"), state.posts.map { it.postHash })
        // Pinned posts come from their own array, so a2 appears both here and in the main list.
        assertEquals(listOf("a2"), state.pinnedPosts.map { it.postHash })
        assertTrue(state.pinnedAvailable)

        followReply = MockResponse().setBody("""{"ok":true,"following":true,"followers_count":5}""")
        viewModel.toggleFollow()
        // Checked without waiting: toggleFollow must set followLoading before it returns.
        assertTrue(viewModel.state.value.followLoading)
        // A second tap while the request runs sends nothing.
        viewModel.toggleFollow()
        awaitUntil { !viewModel.state.value.followLoading }
        // Two taps, one POST: the second tap came while followLoading was still true.
        assertEquals(1, followBodies.size)
        assertEquals("follow" to "u42", followBodies[0].getString("action") to followBodies[0].getString("author_hash"))
        assertTrue(viewModel.state.value.profile!!.isFollowing)
        // The count shown is the server's followers_count of 5, not the earlier 4 plus one.
        assertEquals("5", viewModel.state.value.profile!!.followers)

        // A refused unfollow leaves the header as it was, frees the button and reports the error.
        followReply = MockResponse().setResponseCode(500).setBody("""{"error":"server_error"}""")
        viewModel.toggleFollow()
        awaitUntil { !viewModel.state.value.followLoading }
        // The refused request was still sent, which makes two bodies.
        assertEquals(2, followBodies.size)
        assertTrue(viewModel.state.value.profile!!.isFollowing)
        assertEquals("5", viewModel.state.value.profile!!.followers)
        assertNotNull(viewModel.state.value.snackbar)
    }

    @Test
    fun aProfileThatFailsToLoadShowsTheErrorAndReloadBringsItBack() {
        profileFails = true
        viewModel = AuthorProfileViewModel("u42", FeedRepository(OkHttpClient()))
        awaitUntil { !viewModel.state.value.loading }
        assertEquals(null, viewModel.state.value.profile)
        assertNotNull(viewModel.state.value.error)
        // Following needs a loaded profile: nothing is sent.
        viewModel.toggleFollow()
        // Checked at once: with no profile loaded, toggleFollow never enters the loading state.
        assertFalse(viewModel.state.value.followLoading)

        profileFails = false
        viewModel.reload()
        awaitUntil { !viewModel.state.value.loading }
        assertEquals(null, viewModel.state.value.error)
        assertEquals("u42", viewModel.state.value.profile!!.userHash)
        assertEquals(listOf("a1", "a2"), viewModel.state.value.posts.map { it.postHash })
        // Neither toggle in this test sent a follow request, not even after the reload.
        assertTrue(followBodies.isEmpty())
    }
}
