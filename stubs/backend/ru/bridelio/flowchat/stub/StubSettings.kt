// Stand-in (see FlowChatStubServer.kt): what the settings screens fetch beside the account's own
// endpoints. Bots: BotManageRepository posts {action: list|create|update_profile} to the API base
// itself and reads success, the bot and its id under keys the app's build leaves blank, so they
// are answered under those same keys; bot_avatar_upload.php takes a photo for one of the user's
// bots (GET ?id= serves it). export_account.php (also under the app's fallback path api/) answers
// the account's data as JSON from the stub's state. chat_wallpapers.php lists a small catalogue
// whose images wallpaper_asset.php?f= draws: one solid colour each, made here. chat_stickers.php's
// action import_telegram (StubAccount hands it here) imports a Telegram pack by name: Telegram
// can't be reached, so the pack's stickers are placeholder paths added to the shared library (whose
// images StubAccount draws) and to the user's collection.
package ru.bridelio.flowchat.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubSettings(private val backend: FlowChatStubServer) {
    class Bot(val id: Int, val ownerHash: String, val userHash: String, val username: String, val token: String) {
        @Volatile var displayName = ""
        @Volatile var description = ""
        @Volatile var avatar: StubAccount.Avatar? = null
    }

    /** A wallpaper of the catalogue: its file name, titles and colour. */
    class Wallpaper(val file: String, val title: String, val titleRu: String, val rgb: Int)

    val bots = ConcurrentHashMap<Int, Bot>()
    private val nextBotId = AtomicInteger(1)
    private val avatarVersion = AtomicInteger(1)
    val wallpapers = listOf(
        Wallpaper("violet.png", "Violet", "Фиалка", 0x2A1548),
        Wallpaper("ocean.png", "Ocean", "Океан", 0x0E4C75),
        Wallpaper("forest.png", "Forest", "Лес", 0x1F5A32),
        Wallpaper("sand.png", "Sand", "Песок", 0xD9C39A),
    )

    fun serve(path: String, call: StubHttp.Call): MockResponse? = when (path.removePrefix("api/")) {
        "" -> if (call.isPost) bot(call) else null
        "bot_avatar_upload.php" -> botAvatar(call)
        "export_account.php" -> StubHttp.reply(export(call.user))
        "chat_wallpapers.php" -> StubHttp.reply(StubHttp.ok().put("wallpapers", JSONArray(wallpapers.map { catalogItem(it) })))
        "wallpaper_asset.php" -> wallpapers.firstOrNull { it.file == call.query("f") }?.let { StubHttp.bytes("image/png", png(it.rgb)) }
            ?: StubHttp.refuse("not_found", 404)
        else -> null
    }

    private fun botReply(ok: Boolean): JSONObject = JSONObject().put("", ok)

    private fun botRefuse(error: String): MockResponse = StubHttp.reply(botReply(false).put("error", error))

    private fun bot(call: StubHttp.Call): MockResponse {
        val body = call.json()
        val mine = bots.values.filter { it.ownerHash == call.user.hash }.sortedBy { it.id }
        return when (body.optString("action")) {
            "list" -> StubHttp.reply(botReply(true).put("result", JSONObject().put("bots", JSONArray(mine.map { botItem(it) }))))
            "create" -> {
                val username = body.optString("username").trim().removePrefix("@")
                if (!USERNAME.matches(username)) return botRefuse("bad_username")
                val taken = bots.values.any { it.username.equals(username, ignoreCase = true) } ||
                    backend.http.account.usernames.values.any { it.equals(username, ignoreCase = true) }
                if (taken) return botRefuse("username_taken")
                if (mine.size >= BOT_LIMIT) return botRefuse("bots_limit")
                val bot = Bot(nextBotId.getAndIncrement(), call.user.hash, backend.token(16), username, "${backend.token(4)}:${backend.token(20)}")
                bot.displayName = body.optString("display_name").trim().ifEmpty { username }
                bot.description = body.optString("description").trim()
                bots[bot.id] = bot
                StubHttp.reply(botReply(true).put("result", JSONObject().put("", JSONObject().put("", bot.id)).put("token", bot.token)))
            }
            "update_profile" -> {
                val bot = mine.firstOrNull { it.id == body.optInt("", 0) } ?: return botRefuse("not_found")
                val name = body.optString("display_name").trim()
                if (name.isEmpty() || name.length > 64) return botRefuse("bad_name")
                bot.displayName = name
                bot.description = body.optString("description").trim()
                StubHttp.reply(botReply(true).put("result", botItem(bot)))
            }
            else -> botRefuse("bad_action")
        }
    }

    private fun botItem(bot: Bot): JSONObject = JSONObject().put("", bot.id).put("user_hash", bot.userHash)
        .put("username", bot.username).put("display_name", bot.displayName).put("description", bot.description)
        .put("avatar_url", bot.avatar?.let { "bot_avatar_upload.php?id=${bot.id}&v=${it.version}" }.orEmpty())

    private fun botAvatar(call: StubHttp.Call): MockResponse {
        if (!call.isPost) {
            val avatar = bots[call.query("id")?.toIntOrNull() ?: 0]?.avatar ?: return StubHttp.refuse("not_found", 404)
            return StubHttp.bytes(avatar.mime, avatar.bytes)
        }
        val form = call.form()
        val id = form[""]?.second?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
        val bot = bots[id]?.takeIf { it.ownerHash == call.user.hash } ?: return botRefuse("not_found")
        val photo = form["photo"]?.second ?: return botRefuse("no_photo")
        val mime = StubHttp.imageType(photo) ?: return botRefuse("not_an_image")
        if (photo.size > 10 * 1024 * 1024) return botRefuse("too_large")
        bot.avatar = StubAccount.Avatar(mime, photo, avatarVersion.getAndIncrement())
        return StubHttp.reply(botReply(true).put("avatar_url", botItem(bot).getString("avatar_url")))
    }

    /** Everything the stub holds about [user]: profile, settings, sessions, chats, contacts, stickers and bots. */
    fun export(user: FlowChatStubServer.User): JSONObject {
        val account = backend.http.account
        val chats = backend.socket.rooms.rooms.values.filter { it.members.containsKey(user.hash) }.map {
            JSONObject().put("chat_hash", it.hash).put("kind", it.kind).put("name", it.name)
        }
        return StubHttp.ok()
            .put(
                "account",
                JSONObject().put("user_id", user.id).put("user_hash", user.hash).put("email", user.email)
                    .put("first_name", user.firstName).put("last_name", user.lastName)
                    .put("username", account.usernames[user.hash].orEmpty()).put("bio", account.bios[user.hash].orEmpty())
                    .put("is_2fa_enabled", user.twoFactor).put("is_premium", user.hash in account.premium),
            )
            .put("privacy", account.privacy[user.hash] ?: JSONObject())
            .put("sessions", JSONArray(backend.sessions.filterValues { it == user.hash }.keys.mapNotNull { account.sessionInfo[it] }.map {
                JSONObject().put("id", it.id).put("created_at", it.createdAt).put("last_seen_at", it.lastSeenAt).put("device_name", it.deviceName)
            }))
            .put("chats", JSONArray(chats))
            .put("contacts", JSONArray(backend.socket.rooms.contacts[user.hash].orEmpty().map { (hash, name) ->
                JSONObject().put("user_hash", hash).put("first_name", name.first).put("last_name", name.second)
            }))
            .put("sticker_packs", JSONArray(account.myPacks[user.hash].orEmpty().keys.sorted()))
            .put("bots", JSONArray(bots.values.filter { it.ownerHash == user.hash }.sortedBy { it.id }.map { botItem(it) }))
    }

    /** Imports the Telegram pack named pack_name into the library (once) and into [call]'s user's collection. */
    fun importTelegramPack(call: StubHttp.Call, body: JSONObject): MockResponse {
        val name = body.optString("pack_name").trim()
        if (!TELEGRAM_PACK.matches(name)) return StubHttp.refuse("bad_pack")
        val account = backend.http.account
        // Every pack gets exactly TELEGRAM_PACK_SIZE (six) placeholder paths, whatever its name,
        // whereas a real Telegram sticker set holds however many stickers its owner put in it.
        val paths = account.stickerPacks.computeIfAbsent(name) {
            (1..TELEGRAM_PACK_SIZE).map { i -> "telegram/$name/$i.png" }
        }
        val mine = account.myPacks.getOrPut(call.user.hash) { ConcurrentHashMap() }
        val added = if (mine.putIfAbsent(name, java.time.LocalDateTime.now().toString()) == null) paths.size else 0
        return StubHttp.reply(StubHttp.ok().put("pack_name", name).put("added", added))
    }

    private fun catalogItem(w: Wallpaper): JSONObject {
        val url = "${backend.url}/wallpaper_asset.php?f=${w.file}"
        return JSONObject().put("id", w.file.substringBefore('.')).put("title", w.title).put("title_ru", w.titleRu)
            .put("url", url).put("thumb_url", url).put("mode", "cover")
    }

    private fun png(rgb: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        val PATHS = setOf("", "bot_avatar_upload.php", "export_account.php", "api/export_account.php", "chat_wallpapers.php", "wallpaper_asset.php")
        private val USERNAME = Regex("^[A-Za-z][A-Za-z0-9_]{2,31}$")
        private const val BOT_LIMIT = 20
        private val TELEGRAM_PACK = Regex("^[A-Za-z0-9_]{1,64}$")
        private const val TELEGRAM_PACK_SIZE = 6
    }
}
