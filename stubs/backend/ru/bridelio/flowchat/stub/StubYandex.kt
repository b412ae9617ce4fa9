// Stand-in for Yandex ID, the sign-in service the app hands its users to, which is not rebuilt
// here, together with the backend's two endpoints that use it. Yandex's part is a plain authorize
// page: it is served under <stub>/oauth.yandex.ru/authorize (the host stands first in the path, as
// a hosts entry for oauth.yandex.ru would send the browser here), checks the client and redirect
// URI the app's authorize URL carries, asks for a Yandex login and redirects to the redirect URI
// with a one-time code and the app's state. The backend's part: mobile_yandex_config.php answers
// from the settings below, mobile_yandex_oauth.php redeems the code (in memory, where the real
// backend calls Yandex's token and user-info endpoints with its client secret) and signs the
// Yandex account's user in, or links it to the signed-in user; yandex_link.php ({action: unlink})
// drops the signed-in user's link (security_settings.php reports the link and whether Yandex is on).
package ru.bridelio.flowchat.stub

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class StubYandex(private val backend: FlowChatStubServer) {
    /** The backend's Yandex settings; a blank client id turns Yandex sign-in off. */
    @Volatile var clientId: String = "flowchat-stub-client"
    @Volatile var redirectUri: String = "flowchat://yandex-oauth"
    @Volatile var scope: String = "login:email login:info"

    /** A Yandex account as Yandex's user info gives it. */
    class Account(val id: String, val login: String, val email: String, val firstName: String, val lastName: String)

    private class Grant(val account: Account, val clientId: String, val redirectUri: String, val issuedAtMs: Long)

    /** Yandex accounts by login. */
    val accounts = ConcurrentHashMap<String, Account>()
    /** Yandex account id to the FlowChat user hash it is linked to. */
    val links = ConcurrentHashMap<String, String>()
    private val grants = ConcurrentHashMap<String, Grant>()

    fun addAccount(login: String, firstName: String, lastName: String): Account =
        Account(backend.token(8), login.lowercase(), "${login.lowercase()}@yandex.ru", firstName, lastName)
            .also { accounts[it.login] = it }

    /** Where a browser on this machine opens [authorizeUrl], the URL the app builds for Yandex. */
    fun browserUrl(authorizeUrl: String): String {
        val uri = URI(authorizeUrl)
        return "${backend.url}/${uri.host}${uri.rawPath}?${uri.rawQuery}"
    }

    /** The authorize page: a login form, then a redirect with a code for the client's redirect URI. */
    fun authorizePage(request: RecordedRequest): MockResponse {
        val url = requireNotNull(request.requestUrl)
        val redirect = url.queryParameter("redirect_uri").orEmpty()
        if (url.queryParameter("response_type") != "code" || clientId.isBlank() ||
            url.queryParameter("client_id") != clientId
        ) {
            return page(400, "invalid_client")
        }
        if (redirect != redirectUri) return page(400, "invalid redirect_uri")
        val login = url.queryParameter("login")?.trim()?.lowercase()
            ?: return page(200, loginForm(url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }))
        val account = accounts[login] ?: return page(200, "Unknown Yandex login: $login")
        val code = backend.token(8)
        grants[code] = Grant(account, clientId, redirect, System.currentTimeMillis())
        val location = redirect + (if ('?' in redirect) "&" else "?") +
            "code=$code&state=" + enc(url.queryParameter("state").orEmpty())
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    fun config(): MockResponse = FlowChatStubServer.json(
        200,
        JSONObject()
            .put("ok", true)
            .put("enabled", clientId.isNotBlank())
            .put("client_id", clientId)
            .put("redirect_uri", redirectUri)
            .put("scope", scope),
    )

    /** mobile_yandex_oauth.php: {code, redirect_uri, mode} with mode login or link. */
    fun complete(body: JSONObject, cookies: Map<String, String>): MockResponse {
        if (clientId.isBlank()) return FlowChatStubServer.json(200, FlowChatStubServer.fail("disabled"))
        val grant = grants.remove(body.optString("code"))
        if (grant == null || grant.clientId != clientId || grant.redirectUri != body.optString("redirect_uri") ||
            System.currentTimeMillis() - grant.issuedAtMs > FlowChatStubServer.CODE_TTL_MS
        ) {
            return FlowChatStubServer.json(
                200,
                FlowChatStubServer.fail("invalid_grant").put("message", "Код Яндекса недействителен или истёк"),
            )
        }
        val account = grant.account
        return when (body.optString("mode", "login")) {
            "login" -> {
                val user = links[account.id]?.let(backend::userByHash)
                    ?: backend.users[account.email]
                    ?: backend.addUser(account.email, account.firstName, account.lastName)
                links[account.id] = user.hash
                backend.signedIn(null, user)
            }
            "link" -> {
                val user = backend.userForSession(cookies["fc_session"])
                    ?: return FlowChatStubServer.json(200, FlowChatStubServer.fail("auth"))
                val linkedTo = links[account.id]
                when {
                    linkedTo != null && linkedTo != user.hash ->
                        FlowChatStubServer.json(200, FlowChatStubServer.fail("yandex_taken"))
                    linkedTo == null && user.hash in links.values ->
                        FlowChatStubServer.json(200, FlowChatStubServer.fail("already_linked"))
                    else -> {
                        links[account.id] = user.hash
                        FlowChatStubServer.json(200, JSONObject().put("ok", true).put("yandex_linked", true))
                    }
                }
            }
            else -> FlowChatStubServer.json(200, FlowChatStubServer.fail("bad_mode"))
        }
    }

    /** yandex_link.php: {action: "unlink"} removes the signed-in user's Yandex link. */
    fun link(call: StubHttp.Call): MockResponse {
        if (!call.isPost || call.json().optString("action") != "unlink") return StubHttp.refuse("bad_action")
        if (!links.values.removeIf { it == call.user.hash }) return StubHttp.refuse("not_linked")
        return StubHttp.reply(StubHttp.ok().put("yandex_linked", false))
    }

    private fun loginForm(params: Map<String, String>): String =
        "<form method=\"get\">" +
            params.filterKeys { it != "login" }.entries.joinToString("") { (k, v) ->
                "<input type=\"hidden\" name=\"${html(k)}\" value=\"${html(v)}\">"
            } +
            "<label>Yandex login <input name=\"login\"></label><button>Sign in</button></form>"

    private fun page(code: Int, body: String): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><title>Yandex ID (stand-in)</title>$body")

    private fun enc(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")

    private fun html(value: String): String =
        value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")

    companion object {
        /** The first path segment the authorize page answers under. */
        const val AUTHORIZE_HOST = "oauth.yandex.ru/"
    }
}
