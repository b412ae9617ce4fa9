// Stand-in (see FlowChatStubServer.kt): the HTTP endpoints the app calls once signed in, routed
// here from FlowChatStubServer.dispatch: push (StubPush), account settings, sessions, profile,
// QR web sign-in, avatar and stickers (StubAccount), the feed (StubFeed), the E2E exchange relay
// (StubExchange) and the files uploaded over the WebSocket (chat_file.php). Every one of them needs the fc_session cookie of a live session.
package ru.bridelio.flowchat.stub

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubHttp(private val backend: FlowChatStubServer) {
    /** One request as the endpoints read it: the signed-in user, its session, query and body. */
    class Call(
        val request: RecordedRequest,
        val user: FlowChatStubServer.User,
        val fcSession: String,
        val body: ByteArray,
    ) {
        val isPost: Boolean get() = request.method == "POST"
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" }) }.getOrDefault(JSONObject())

        /** The fields of a multipart/form-data body: name to (content type, bytes). */
        fun form(): Map<String, Pair<String, ByteArray>> {
            val type = request.getHeader("Content-Type").orEmpty()
            if (!type.startsWith("multipart/")) return emptyMap()
            val boundary = type.substringAfter("boundary=", "").trim('"').ifEmpty { return emptyMap() }
            val out = LinkedHashMap<String, Pair<String, ByteArray>>()
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"", "").substringBefore('"')
                    out[name] = (part.headers["Content-Type"] ?: "text/plain") to part.body.readByteArray()
                }
            }
            return out
        }
    }

    val push = StubPush(backend)
    val account = StubAccount(backend)
    val feed = StubFeed(backend)
    val exchange = StubExchange(backend)
    val dmRequests = StubDmRequests(backend)

    /** Answers [path] when it is one of these endpoints; null leaves it to the dispatcher. */
    fun serve(path: String, request: RecordedRequest): MockResponse? {
        if (path !in PATHS) return null
        val fcSession = FlowChatStubServer.cookies(request)["fc_session"].orEmpty()
        val user = backend.userForSession(fcSession)
            ?: return FlowChatStubServer.json(401, FlowChatStubServer.fail("unauthorized"))
        val call = Call(request, user, fcSession, request.body.clone().readByteArray())
        account.seen(call)
        return when (path) {
            "push_subscribe.php" -> push.subscribe(call)
            "push_poll.php" -> push.poll(call)
            "sessions.php" -> account.sessions(call)
            "security_settings.php" -> account.security(call)
            "privacy_settings.php" -> account.privacy(call)
            "avatar.php" -> account.avatar(call)
            "chat_stickers.php" -> account.stickers(call)
            // The id is 128 random bits handed out only in the upload reply, and the blob is
            // encrypted with a key that travels in the message, so any signed-in holder may fetch it.
            "chat_file.php" -> backend.socket.files.stored[call.query("id").orEmpty()]
                ?.let { bytes(it.mime, it.bytes) }
                ?: FlowChatStubServer.json(404, FlowChatStubServer.fail("not_found"))
            "dve_exchange.php" -> exchange.serve(call)
            "update_profile.php" -> account.updateProfile(call)
            "mobile_qr_web_login_confirm.php" -> account.confirmQrLogin(call)
            "feed.php" -> feed.serve(call)
            "feed_photo.php" -> feed.photo(call)
            "feed_music.php" -> feed.track(call)
            "dm_requests.php" -> dmRequests.serve(call)
            "api/chat_sticker.php" -> account.stickerImage(call)
            else -> null
        }
    }

    companion object {
        val PATHS = setOf(
            "push_subscribe.php", "push_poll.php", "sessions.php", "security_settings.php", "privacy_settings.php",
            "avatar.php", "chat_stickers.php", "chat_file.php", "feed.php", "feed_photo.php", "feed_music.php", "dve_exchange.php",
            "update_profile.php", "mobile_qr_web_login_confirm.php", "dm_requests.php", "api/chat_sticker.php",
        )

        fun ok(): JSONObject = JSONObject().put("ok", true)

        fun reply(body: JSONObject): MockResponse = FlowChatStubServer.json(200, body)

        fun refuse(error: String, code: Int = 200): MockResponse = FlowChatStubServer.json(code, FlowChatStubServer.fail(error))

        fun bytes(mime: String, data: ByteArray): MockResponse =
            MockResponse().setResponseCode(200).setHeader("Content-Type", mime).setBody(Buffer().write(data))

        /** The image type of [data] by its leading bytes, or null when it is no JPEG, PNG, GIF or WebP. */
        fun imageType(data: ByteArray): String? = when {
            data.size > 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"
            data.size > 8 && data.copyOfRange(0, 4).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) -> "image/png"
            data.size > 6 && String(data, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"
            data.size > 12 && String(data, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(data, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
            else -> null
        }
    }
}
