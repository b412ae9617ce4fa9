// Stand-in (see FlowChatStubServer.kt): the signed-in account's own endpoints. sessions.php
// (GET the user's sessions, POST {action:"revoke",id} / {action:"revoke_others"} ending them and
// their sockets), security_settings.php and privacy_settings.php (GET, POST a subset of fields,
// both answering the settings as held afterwards), avatar.php (multipart action upload with an
// image in "photo" / action delete; GET ?u= serves it), chat_stickers.php (list_my,
// list_shared, add_pack, remove_pack over the stub's sticker library; chat_sticker.php?p= serves a
// library sticker as a placeholder image of its own colour), update_profile.php
// ({first_name,last_name,username,bio}) and mobile_qr_web_login_confirm.php: the phone confirms a
// web sign-in whose QR token issueQrToken gave (the web page's part), which then holds a session.
package ru.bridelio.flowchat.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubAccount(private val backend: FlowChatStubServer) {
    class SessionInfo(val id: Int, val createdAt: String) {
        @Volatile var lastSeenAt: String = createdAt
        @Volatile var userAgent: String = ""
        @Volatile var deviceName: String = ""
        @Volatile var ip: String = ""
    }

    class Security(var notifyLogin: Boolean = false, var showLastSeen: Boolean = true, var badgeStyle: String = "check", var badgeEmoji: String = "")

    class Avatar(val mime: String, val bytes: ByteArray, val version: Int)

    class QrLogin(val issuedAtMs: Long) {
        /** The fc_session the web page signs in with once a phone confirmed. */
        @Volatile var webSession: String? = null
    }

    /** fc_session to what is known about it. */
    val sessionInfo = ConcurrentHashMap<String, SessionInfo>()
    val security = ConcurrentHashMap<String, Security>()
    val privacy = ConcurrentHashMap<String, JSONObject>()
    val avatars = ConcurrentHashMap<String, Avatar>()
    /** Users with the premium flag, which only the administration grants. */
    val premium: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The shared sticker library: pack name to sticker paths. */
    val stickerPacks = ConcurrentHashMap<String, List<String>>()
    /** Per user: the packs in their collection and when they were added. */
    val myPacks = ConcurrentHashMap<String, MutableMap<String, String>>()
    /** Usernames and bios set with update_profile.php. */
    val usernames = ConcurrentHashMap<String, String>()
    val bios = ConcurrentHashMap<String, String>()
    /** QR tokens of web sign-ins waiting for a phone, with the web session once confirmed. */
    val qrLogins = ConcurrentHashMap<String, QrLogin>()
    private val nextSessionId = AtomicInteger(1)
    private val avatarVersion = AtomicInteger(1)

    private fun info(fcSession: String): SessionInfo =
        sessionInfo.getOrPut(fcSession) { SessionInfo(nextSessionId.getAndIncrement(), now()) }

    /** Notes the session's latest request. */
    fun seen(call: StubHttp.Call) {
        info(call.fcSession).apply {
            lastSeenAt = now()
            userAgent = call.request.getHeader("User-Agent").orEmpty()
            deviceName = call.request.getHeader("X-Device-Name").orEmpty().ifEmpty { deviceName }
            ip = call.request.requestUrl?.host.orEmpty()
        }
    }

    fun sessions(call: StubHttp.Call): MockResponse {
        val mine = backend.sessions.filterValues { it == call.user.hash }.keys
        if (!call.isPost) {
            val list = mine.map { it to info(it) }.sortedBy { it.second.id }.map { (fc, s) ->
                JSONObject().put("id", s.id).put("current", fc == call.fcSession).put("user_agent", s.userAgent)
                    .put("ip", s.ip).put("device_name", s.deviceName).put("last_seen_at", s.lastSeenAt)
                    .put("created_at", s.createdAt).put("kind", "app")
                    .put("display_title", s.deviceName.ifEmpty { "FlowChat" })
                    .put("display_subtitle", "${s.ip} · ${s.lastSeenAt}")
            }
            return StubHttp.reply(StubHttp.ok().put("sessions", JSONArray(list)))
        }
        val body = call.json()
        val ended = when (body.optString("action")) {
            "revoke" -> {
                val id = body.optInt("id", -1)
                mine.filter { info(it).id == id }.ifEmpty { return StubHttp.refuse("not_found") }
            }
            "revoke_others" -> mine.filter { it != call.fcSession }
            else -> return StubHttp.refuse("bad_action")
        }
        ended.forEach {
            backend.sessions.remove(it)
            sessionInfo.remove(it)
            backend.socket.closeSession(it)
        }
        return StubHttp.reply(StubHttp.ok().put("was_current", call.fcSession in ended).put("revoked", ended.size))
    }

    fun security(call: StubHttp.Call): MockResponse {
        val user = call.user
        val s = security.getOrPut(user.hash) { Security() }
        if (call.isPost) {
            val body = call.json()
            if (body.has("is_2fa_enabled")) {
                val on = body.optBoolean("is_2fa_enabled")
                // The 2FA password is the one the sign-in gate asks for; no endpoint sets a new one.
                if (on && user.password == null) return StubHttp.refuse("password_not_set")
                if (!on && user.password != null) {
                    if (body.optString("current_password") != user.password) return StubHttp.refuse("wrong_password")
                    user.password = null
                }
            }
            if (body.has("notify_login")) s.notifyLogin = body.optBoolean("notify_login")
            if (body.has("show_last_seen")) s.showLastSeen = body.optBoolean("show_last_seen")
            if (body.has("premium_badge_style") || body.has("premium_badge_emoji")) {
                if (user.hash !in premium) return StubHttp.refuse("premium_required")
                val style = body.optString("premium_badge_style", s.badgeStyle)
                val emoji = body.optString("premium_badge_emoji", s.badgeEmoji)
                if (style !in setOf("check", "emoji", "none") || emoji.codePointCount(0, emoji.length) > 8) return StubHttp.refuse("bad_badge")
                s.badgeStyle = style
                s.badgeEmoji = emoji
            }
        }
        val (name, domain) = user.email.split('@', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return StubHttp.reply(
            StubHttp.ok()
                .put("is_2fa_enabled", user.password != null)
                .put("notify_login", s.notifyLogin)
                .put("show_last_seen", s.showLastSeen)
                .put("account_email_masked", name.take(1) + "***@" + domain)
                .put("yandex_linked", false)
                .put("yandex_oauth_enabled", false)
                .put("is_premium", user.hash in premium)
                .put("premium_badge_style", s.badgeStyle)
                .put("premium_badge_emoji", s.badgeEmoji),
        )
    }

    fun privacy(call: StubHttp.Call): MockResponse {
        val p = privacy.getOrPut(call.user.hash) { JSONObject(PRIVACY_FIELDS.associateWith { 0 }) }
        if (call.isPost) {
            val body = call.json()
            val changes = PRIVACY_FIELDS.filter { body.has(it) && !body.isNull(it) }.associateWith { body.optInt(it, -1) }
            // 0 everyone, 1 contacts, 2 nobody; anything else is refused before any change is kept.
            if (changes.values.any { it !in 0..2 }) return StubHttp.refuse("bad_value")
            synchronized(p) { changes.forEach { (k, v) -> p.put(k, v) } }
        }
        return StubHttp.reply(JSONObject(p.toString()).put("ok", true))
    }

    fun avatar(call: StubHttp.Call): MockResponse {
        if (!call.isPost) {
            val a = avatars[call.query("u").orEmpty()] ?: return StubHttp.refuse("not_found", 404)
            return StubHttp.bytes(a.mime, a.bytes)
        }
        val form = call.form()
        return when (form["action"]?.second?.toString(Charsets.UTF_8)) {
            "upload" -> {
                val photo = form["photo"]?.second ?: return StubHttp.refuse("no_photo")
                val mime = StubHttp.imageType(photo) ?: return StubHttp.refuse("not_an_image")
                if (photo.size > 10 * 1024 * 1024) return StubHttp.refuse("too_large")
                val a = Avatar(mime, photo, avatarVersion.getAndIncrement())
                avatars[call.user.hash] = a
                StubHttp.reply(StubHttp.ok().put("avatar_url", avatarUrl(call.user.hash)))
            }
            "delete" -> {
                avatars.remove(call.user.hash) ?: return StubHttp.refuse("no_avatar")
                StubHttp.reply(StubHttp.ok())
            }
            else -> StubHttp.refuse("bad_action")
        }
    }

    /** The relative URL of [userHash]'s avatar, versioned so a new one is fetched anew; "" without one. */
    fun avatarUrl(userHash: String): String = avatars[userHash]?.let { "avatar.php?u=$userHash&v=${it.version}" }.orEmpty()

    fun stickers(call: StubHttp.Call): MockResponse {
        if (!call.isPost) return StubHttp.refuse("method_not_allowed", 405)
        val body = call.json()
        val packName = body.optString("pack_name").trim()
        val mine = myPacks.getOrPut(call.user.hash) { ConcurrentHashMap() }
        return when (body.optString("action")) {
            "list_shared" -> StubHttp.reply(StubHttp.ok().put("stickers", JSONArray(stickerPacks.keys.sorted().flatMap { items(it, null) })))
            "list_my" -> StubHttp.reply(StubHttp.ok().put("stickers", JSONArray(mine.keys.sorted().flatMap { items(it, mine[it]) })))
            "add_pack" -> {
                if (!stickerPacks.containsKey(packName)) return StubHttp.refuse("pack_not_found")
                mine.putIfAbsent(packName, now())
                StubHttp.reply(StubHttp.ok())
            }
            "remove_pack" -> if (mine.remove(packName) != null) StubHttp.reply(StubHttp.ok()) else StubHttp.refuse("pack_not_found")
            else -> StubHttp.refuse("bad_action")
        }
    }

    fun stickerImage(call: StubHttp.Call): MockResponse {
        val rel = call.query("p").orEmpty()
        if (stickerPacks.values.none { rel in it }) return StubHttp.refuse("not_found", 404)
        val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(rel.hashCode() or 0x404040)
        graphics.fillOval(0, 0, 64, 64)
        graphics.dispose()
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }
        return StubHttp.bytes("image/png", png.toByteArray())
    }

    fun updateProfile(call: StubHttp.Call): MockResponse {
        val body = call.json()
        val first = body.optString("first_name").trim()
        val last = body.optString("last_name").trim()
        val username = body.optString("username").trim().removePrefix("@")
        val bio = body.optString("bio").trim()
        if (first.isEmpty() || first.length > 64 || last.length > 64) return StubHttp.refuse("bad_name")
        if (username.isNotEmpty() && !Regex("^[A-Za-z][A-Za-z0-9_]{2,31}$").matches(username)) return StubHttp.refuse("bad_username")
        if (usernames.any { (hash, name) -> hash != call.user.hash && name.equals(username, ignoreCase = true) } && username.isNotEmpty()) {
            return StubHttp.refuse("username_taken")
        }
        if (bio.length > 500) return StubHttp.refuse("bio_too_long")
        call.user.firstName = first
        call.user.lastName = last
        if (username.isEmpty()) usernames.remove(call.user.hash) else usernames[call.user.hash] = username
        if (bio.isEmpty()) bios.remove(call.user.hash) else bios[call.user.hash] = bio
        return StubHttp.reply(
            StubHttp.ok().put("first_name", first).put("last_name", last).put("username", username).put("bio", bio)
                .put("display_name", call.user.displayName),
        )
    }

    /** The web page's part: a token to show as a QR code (flowchat://qr-login?t=...). */
    fun issueQrToken(): String = backend.token(16).also { qrLogins[it] = QrLogin(System.currentTimeMillis()) }

    fun confirmQrLogin(call: StubHttp.Call): MockResponse {
        val body = call.json()
        val login = qrLogins[body.optString("token").trim()]
        if (login == null || login.webSession != null || System.currentTimeMillis() - login.issuedAtMs > QR_TTL_MS) {
            return StubHttp.refuse("expired")
        }
        if (body.optString("user_hash") != call.user.hash || body.optInt("user_id") != call.user.id) return StubHttp.refuse("user_mismatch", 403)
        val password = call.user.password
        if (password != null) {
            if (body.isNull("password") || body.optString("password").isEmpty()) return StubHttp.refuse("password_required")
            if (body.optString("password") != password) return StubHttp.refuse("wrong_password")
        }
        val web = backend.token(24)
        backend.sessions[web] = call.user.hash
        info(web).apply { deviceName = "Web" }
        login.webSession = web
        return StubHttp.reply(StubHttp.ok())
    }

    private fun items(pack: String, addedAt: String?): List<JSONObject> = stickerPacks[pack].orEmpty().map { rel ->
        JSONObject().put("rel", rel).put("source", "library").put("pack_name", pack).put("added_at", addedAt.orEmpty())
    }

    private companion object {
        const val QR_TTL_MS = 5 * 60_000L
        val PRIVACY_FIELDS = listOf("dm_filter", "profile_bio_visibility", "profile_avatar_visibility", "profile_posts_visibility", "findable_by_phone")

        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}
