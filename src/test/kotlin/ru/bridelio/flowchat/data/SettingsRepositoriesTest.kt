/*
 * Runs SecurityRepository, SessionsRepository and QrLoginRepository against a MockWebServer. Each
 * repository uses a client from FlowChatHttp.newClient(), and the server is named in the
 * flowchat.server property. Replies are queued ahead of each call, and requests are read back in
 * order. The tests check the JSON each call sends and how replies and error bodies map to results
 * or ApiException fields.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Settings, sessions and QR sign-in screens show what these repositories map replies to. */
class SettingsRepositoriesTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("flowchat.server", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("flowchat.server")
        server.shutdown()
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Returns the ApiException that block throws. If block returns normally, fail throws first.
     * The error call is never reached and only gives the function a Nothing-typed end.
     */
    private suspend fun apiError(block: suspend () -> Unit): ApiException {
        try {
            block()
        } catch (e: ApiException) {
            return e
        }
        fail("ApiException expected")
        error("unreachable")
    }

    @Test
    fun securityRepliesBecomeSettingsOrErrors() = runBlocking {
        val repo = SecurityRepository(FlowChatHttp.newClient())
        reply(200, """{"ok":true,"is_2fa_enabled":true,"premium_badge_style":"emoji","premium_badge_emoji":"*"}""")
        // Only the fields set on the body are sent. The request holds is_2fa_enabled and
        // current_password and nothing more, compared as parsed JSON.
        val settings = repo.updateSettings(SecurityUpdateBody(is2faEnabled = true, currentPassword = "pw"))
        assertTrue(settings.is2faEnabled)
        assertEquals("emoji", settings.premiumBadgeStyle)
        val sent = server.takeRequest()
        assertEquals("/security_settings.php", sent.path)
        assertEquals(JSONObject("""{"is_2fa_enabled":true,"current_password":"pw"}""").toString(), JSONObject(sent.body.readUtf8()).toString())

        // For this repository, an ok false reply on status 200 keeps error as the code, message as
        // the exception message, and httpStatus 200.
        reply(200, """{"ok":false,"error":"wrong_password","message":"Неверный пароль"}""")
        apiError { repo.loadSettings() }.let {
            assertEquals("wrong_password", it.code)
            assertEquals("Неверный пароль", it.message)
            assertEquals(200, it.httpStatus)
        }

        // A non-JSON body on a 502 maps to code http_502 with httpStatus 502.
        reply(502, "Bad gateway")
        apiError { repo.loadSettings() }.let {
            assertEquals("http_502", it.code)
            assertEquals(502, it.httpStatus)
        }
    }

    @Test
    fun sessionRevokeReportsTheCurrentSession() = runBlocking {
        val repo = SessionsRepository(FlowChatHttp.newClient())
        // The reply lists two sessions, and ids come back in reply order.
        reply(200, """{"ok":true,"sessions":[{"id":7,"current":true},{"id":9}]}""")
        assertEquals(listOf(7, 9), repo.loadSessions().map { it.id })
        server.takeRequest()

        // The revoke request is action revoke with the session id, and was_current is read from
        // the reply.
        reply(200, """{"ok":true,"was_current":true,"revoked":1}""")
        assertEquals(true, repo.revokeSession(7).wasCurrent)
        assertEquals(JSONObject("""{"action":"revoke","id":7}""").toString(), JSONObject(server.takeRequest().body.readUtf8()).toString())
    }

    @Test
    fun qrConfirmAsksForThePasswordFromAnErrorReply() = runBlocking {
        val repo = QrLoginRepository(FlowChatHttp.newClient())
        val session = SavedSession(5, "hash5", "Name", "name", "n@example.org", "fc", "sec")
        // A 403 carrying password_required surfaces as that code with status 403.
        reply(403, """{"ok":false,"error":"password_required"}""")
        // The token " tok " is sent trimmed, along with the session's user id and user hash.
        apiError { repo.confirm(" tok ", session, null) }.let {
            assertEquals("password_required", it.code)
            assertEquals(403, it.httpStatus)
        }
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("tok", sent.getString("token"))
        assertEquals(5, sent.getInt("user_id"))
        assertEquals("hash5", sent.getString("user_hash"))

        // The repeated confirm carries the password in the body and succeeds.
        reply(200, """{"ok":true}""")
        assertTrue(repo.confirm("tok", session, "pw").ok)
        assertEquals("pw", JSONObject(server.takeRequest().body.readUtf8()).getString("password"))
    }
}
