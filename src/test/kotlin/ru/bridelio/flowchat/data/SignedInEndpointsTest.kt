package ru.bridelio.flowchat.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubHttp

/**
 * What the data layer calls once signed in, against the stub backend with the session cookies
 * the app holds: push subscription and polling, the sessions list and revoking, a web sign-in
 * confirmed by QR, security and privacy settings, the avatar, stickers, the E2E exchange relay,
 * profiles and the feed shared between two users.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignedInEndpointsTest {
    private lateinit var stub: FlowChatStubServer
    private lateinit var http: OkHttpClient
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        stub = FlowChatStubServer(log = {}).start()
        System.setProperty("flowchat.server", stub.url)
        http = FlowChatHttp.newClient()
    }

    @After
    fun tearDown() {
        FlowChatHttp.resetCookies()
        runCatching { stub.stop() }
        System.clearProperty("flowchat.server")
    }

    /** Holds [user]'s session cookie as the app does after sign-in. */
    private fun signIn(user: FlowChatStubServer.User, fcSession: String = "fc-${user.hash}"): SavedSession {
        stub.sessions[fcSession] = user.hash
        FlowChatHttp.resetCookies()
        FlowChatHttp.applySessionCookies("", "", fcSession)
        return SavedSession(user.id, user.hash, user.displayName, user.email.substringBefore('@'), user.email, fcSession, "")
    }

    private fun fetch(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.bytes() }

    @Test
    fun aSubscribedDeviceIsNotifiedOfMessagesSentWhileAway() = runBlocking {
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        // Alice's socket opens before Bob's cookies are in the shared jar.
        val aliceClient = ChatWebSocketClient(OkHttpClient(), DeviceIdStore(app))
        aliceClient.connect(SavedSession(alice.id, alice.hash, "Alice", "alice", alice.email, "", ""))
        val end = System.currentTimeMillis() + 15_000
        while (!aliceClient.isReady) {
            check(System.currentTimeMillis() < end) { "no connection" }
            Thread.sleep(20)
        }

        val session = signIn(bob)
        WebPushSubscriptionManager(app, http).registerIfNeeded(session)
        assertEquals(bob.hash, stub.http.push.subscriptions[DeviceIdStore(app).getOrCreate()]?.userHash)

        val chat = aliceClient.createChat(bob.hash).chatHash
        aliceClient.sendChatMessage(chat, "are you there?", emptyList(), null, "a1", false, null, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = { shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() } }
        val until = System.currentTimeMillis() + 10_000
        while (posted().isEmpty() && System.currentTimeMillis() < until) {
            MobilePushPoller.pollOnce(app, http, session)
            Thread.sleep(50)
        }
        assertEquals(listOf("are you there?"), posted())
        assertEquals("Alice", shadowOf(manager).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The next poll starts after the item seen, so nothing is shown twice.
        assertTrue(WebPushSubscriptionManager.lastPollId(app) > 0)
        MobilePushPoller.pollOnce(app, http, session)
        assertEquals(1, posted().size)
        aliceClient.release()
    }

    @Test
    fun revokingEndsOtherSessionsAndRevokingThisOneReportsIt() = runBlocking {
        val me = stub.addUser("me@example.org", "Me", "")
        signIn(me)
        stub.sessions["fc-tablet"] = me.hash
        val repo = SessionsRepository(http)
        val listed = repo.loadSessions()
        assertEquals(2, listed.size)
        val here = listed.single { it.current }
        val other = listed.single { !it.current }

        val revoked = repo.revokeSession(other.id)
        assertEquals(false, revoked.wasCurrent)
        assertEquals(1, revoked.revoked)
        assertFalse(stub.sessions.containsKey("fc-tablet"))
        assertEquals(listOf(here.id), repo.loadSessions().map { it.id })

        assertEquals(true, repo.revokeSession(here.id).wasCurrent)
        assertEquals("unauthorized", (runCatching { repo.loadSessions() }.exceptionOrNull() as ApiException).code)
    }

    @Test
    fun settingsAvatarAndStickersAreKeptPerAccount() = runBlocking {
        val me = stub.addUser("me@example.org", "Me", "", password = "secret")
        signIn(me)
        val security = SecurityRepository(http)
        assertTrue(security.loadSettings().is2faEnabled)
        val refused = runCatching { security.updateSettings(SecurityUpdateBody(is2faEnabled = false, currentPassword = "nope")) }
        assertEquals("wrong_password", (refused.exceptionOrNull() as ApiException).code)
        assertFalse(security.updateSettings(SecurityUpdateBody(is2faEnabled = false, currentPassword = "secret")).is2faEnabled)
        assertFalse(security.loadSettings().is2faEnabled)

        val privacy = PrivacyRepository(http)
        assertEquals(2, privacy.updateSettings(PrivacyUpdateBody(dmFilter = 2)).dmFilter)
        assertEquals(2, privacy.loadSettings().dmFilter)

        val avatars = AvatarRepository(http)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 4)
        val url = avatars.uploadAvatar(jpeg)
        assertEquals(200 to jpeg.toList(), fetch(url).let { it.first to it.second.toList() })
        avatars.deleteAvatar()
        assertEquals(404, fetch(url).first)

        stub.http.account.stickerPacks["cats"] = listOf("cats/1.webp", "cats/2.webp")
        val stickers = ChatMediaUpload(http)
        assertEquals(2, stickers.listSharedLibraryStickers().size)
        assertTrue(stickers.listMyStickers().isEmpty())
        assertTrue(stickers.addStickerPackToMyCollection(ChatStickerPackRef("cats", "library", "cats/1.webp")))
        assertEquals(listOf("cats/1.webp", "cats/2.webp"), stickers.listMyStickers().map { it.relativePath })
        // A sticker message's URL, as the parser builds it, serves the sticker's image.
        val sent = ChatMessageParser.parse("[sticker:cats/2.webp]", null).stickerUrl!!
        assertEquals(200 to "image/png", fetch(sent).let { it.first to StubHttp.imageType(it.second) })
    }

    @Test
    fun messageRequestsAreListedToTheirAddresseeAndEndedByAcceptOrReject() = runBlocking {
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        signIn(alice)
        DmRequestsRepository(http).create(bob.hash, "hi, it's Alice")
        signIn(bob)
        val requests = DmRequestsRepository(http)
        val pending = requests.listPending()
        assertEquals(listOf("Alice" to "hi, it's Alice"), pending.map { it.name to it.preview })
        assertTrue(requests.accept(pending.single().id).optBoolean("ok"))
        assertTrue(requests.listPending().isEmpty())
        assertFalse(requests.reject(pending.single().id).optBoolean("ok"))
    }

    @Test
    fun aPublishedPostIsLikedBookmarkedAndCommentedByAnotherUserWhoseActsNotifyTheAuthor() = runBlocking {
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        val feed = FeedRepository(http)
        signIn(alice)
        val post = feed.publishPost(app, FeedComposeDraft("first post #stub"))

        signIn(bob)
        assertEquals(true to 1, feed.toggleLike(post.postHash))
        assertTrue(feed.toggleBookmark(post.postHash))
        assertEquals(1, feed.postComment(app, post.postHash, "nice", null, null).second)
        val seen = feed.loadFeed(0, FeedSortMode.RECENT).posts.single()
        assertTrue(seen.liked && seen.bookmarked)
        assertEquals(1 to 1, seen.likesCount to seen.commentsCount)
        assertEquals(listOf("nice"), feed.loadComments(post.postHash).map { it.body })
        assertEquals("forbidden", (runCatching { feed.deletePost(post.postHash) }.exceptionOrNull() as ApiException).code)

        signIn(alice)
        val (notes, unread) = feed.loadNotifications()
        assertEquals(listOf("comment", "like"), notes.map { it.type })
        assertEquals(2, unread)
        feed.deletePost(post.postHash)
        assertTrue(feed.loadFeed(0, FeedSortMode.RECENT).posts.isEmpty())
    }

    @Test
    fun aWebSignInConfirmedOnThePhoneHoldsASessionOfItsOwn() = runBlocking {
        val me = stub.addUser("me@example.org", "Me", "", password = "secret")
        val session = signIn(me)
        val token = stub.http.account.issueQrToken()
        val qr = QrLoginRepository(http)
        assertEquals("password_required", (runCatching { qr.confirm(token, session, null) }.exceptionOrNull() as ApiException).code)
        assertTrue(qr.confirm(token, session, "secret").ok)
        val web = stub.http.account.qrLogins[token]?.webSession
        assertEquals(me.hash, stub.sessions[web])
        assertEquals(listOf(false to "Web"), SessionsRepository(http).loadSessions().filter { !it.current }.map { it.current to it.deviceName })
        // A token signs in once.
        assertEquals("expired", (runCatching { qr.confirm(token, session, "secret") }.exceptionOrNull() as ApiException).code)
    }

    @Test
    fun aDeviceAnnouncementReachesThePeerThroughTheExchangeOnce() {
        FakeAndroidKeyStore.install()
        val runtime = E2eRuntime.ensure(app)
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        signIn(alice)
        DveExchangeClient(http, alice.hash).announceTo(bob.hash, force = true)
        assertTrue(runtime.peers.devicesForUser(alice.hash).isEmpty())

        signIn(bob)
        DveExchangeClient(http, bob.hash).pollInbox(force = true)
        assertEquals(listOf(runtime.identity.deviceId), runtime.peers.devicesForUser(alice.hash).map { it.deviceId })
        // Read items are not handed out again.
        assertTrue(stub.http.exchange.inboxes[bob.hash].orEmpty().all { it.read })
    }

    @Test
    fun profileEditsAndFollowsShowOnTheAuthorProfile() = runBlocking {
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        val feed = FeedRepository(http)
        signIn(alice)
        assertEquals("Alice Liddell", feed.updateProfile("Alice", "Liddell", "@alice_l", "down the hole").displayName)
        signIn(bob)
        assertEquals("username_taken", (runCatching { feed.updateProfile("Bob", "", "Alice_L", "") }.exceptionOrNull() as ApiException).code)
        assertEquals(true to 1, feed.toggleFollow(alice.hash))
        val card = feed.loadAuthorProfile(alice.hash).profile
        assertEquals(listOf("Alice Liddell", "alice_l", "down the hole"), listOf(card.displayName, card.username, card.bio))
        assertTrue(card.isFollowing && !card.isSelf)
        assertEquals(listOf("Bob"), feed.loadFollowList("followers", alice.hash).map { it.displayName })
    }

    @Test
    fun aPostsPollTrackAndBookmarkFolderWorkForAnotherUser() = runBlocking {
        val alice = stub.addUser("alice@example.org", "Alice", "")
        val bob = stub.addUser("bob@example.org", "Bob", "")
        val feed = FeedRepository(http)
        signIn(alice)
        val song = byteArrayOf(0x49, 0x44, 0x33, 3, 0, 0, 0, 0, 0, 0) + ByteArray(64) { it.toByte() }
        val file = java.io.File(app.cacheDir, "song.mp3").apply { writeBytes(song) }
        val draft = FeedComposeDraft("tea time", musicUri = android.net.Uri.fromFile(file), musicTitle = "Song", poll = FeedPollDraft("Tea or coffee?", listOf("Tea", "Coffee")))
        val post = feed.publishPost(app, draft)
        assertEquals("Song", post.music?.title)

        signIn(bob)
        val coffee = post.poll!!.options[1].id
        val poll = feed.votePoll(post.postHash, listOf(coffee))!!
        assertEquals(listOf(0, 1) to listOf(coffee), poll.options.map { it.votes } to poll.myOptionIds)
        assertEquals("already_voted", (runCatching { feed.votePoll(post.postHash, listOf(coffee)) }.exceptionOrNull() as ApiException).code)

        assertTrue(feed.toggleMusicSave(post.postHash))
        val saved = feed.loadSavedMusic().single()
        assertEquals("Song", saved.title)
        assertEquals(200 to song.toList(), fetch(saved.musicUrl).let { it.first to it.second.toList() })

        assertTrue(feed.toggleBookmark(post.postHash))
        val later = feed.createBookmarkCollection("Later")
        feed.moveBookmark(post.postHash, later.id)
        val page = feed.loadBookmarks(later.id)
        assertEquals(listOf(post.postHash), page.posts.map { it.postHash })
        assertEquals(listOf("Later" to 1), page.collections.map { it.name to it.count })
    }
}
