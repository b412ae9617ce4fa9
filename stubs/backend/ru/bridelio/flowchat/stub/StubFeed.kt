// Stand-in (see FlowChatStubServer.kt): the feed on feed.php as FeedRepository calls it. GET reads
// by the query present: limit/offset/feed_sort (recent: newest first; recommended: followed authors,
// then most likes and comments first), single_post, search, hashtag, bookmarks, comments,
// notifications, post_draft, author_profile (profile card and posts), my_follows (followers or
// following of an author);
// POST JSON {action,...}: create, schedule (published when due), edit, delete, pin, like,
// bookmark, comment, follow, dismiss, hide_author, report, draft_save, notification_read,
// notifications_clear; multipart action upload_photo stores an image served at
// feed_photo.php?id=. Likes, comments and @username mentions notify the user concerned. Posts are
// shaped as FeedPostDto, comments as FeedCommentDto, with the viewer's own flags.
package ru.bridelio.flowchat.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class StubFeed(private val backend: FlowChatStubServer) {
    class Comment(val hash: String, val authorHash: String, val body: String, val photo: String, val replyTo: String?, val createdAt: String)

    class Post(val hash: String, val authorHash: String, var body: String, val photos: List<String>, val createdAt: String) {
        val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val bookmarks: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val comments: MutableList<Comment> = Collections.synchronizedList(ArrayList())
        @Volatile var edited = false
        @Volatile var pinned = false
    }

    class Notification(val id: Int, val type: String, val actorHash: String, val postHash: String, val preview: String, val createdAt: String) {
        @Volatile var read = false
    }

    /** Posts, oldest first. */
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())
    val photos = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** Per user: their notifications, newest last. */
    val notifications = ConcurrentHashMap<String, MutableList<Notification>>()
    /** Per user: the authors they follow, the posts they dismissed and the authors they hid. */
    val follows = ConcurrentHashMap<String, MutableSet<String>>()
    val dismissed = ConcurrentHashMap<String, MutableSet<String>>()
    val hiddenAuthors = ConcurrentHashMap<String, MutableSet<String>>()
    val drafts = ConcurrentHashMap<String, JSONObject>()
    /** Reports as sent: reporter, post, comment or "", reason, note. */
    val reports: MutableList<List<String>> = Collections.synchronizedList(ArrayList())
    private val nextNotification = java.util.concurrent.atomic.AtomicInteger(1)
    private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-feed").apply { isDaemon = true } }

    fun serve(call: StubHttp.Call): MockResponse = synchronized(this) {
        if (call.isPost) act(call) else read(call)
    }

    fun photo(call: StubHttp.Call): MockResponse =
        photos[call.query("id").orEmpty()]?.let { StubHttp.bytes(it.first, it.second) } ?: StubHttp.refuse("not_found", 404)

    private fun read(call: StubHttp.Call): MockResponse {
        val me = call.user.hash
        val all = posts.toList()
        fun list(items: List<Post>) = StubHttp.reply(JSONObject().put("posts", JSONArray(items.map { json(it, me) })).put("viewer_hash", me))
        call.query("single_post")?.let { hash -> return list(all.filter { it.hash == hash }) }
        call.query("comments")?.let { hash ->
            val post = all.firstOrNull { it.hash == hash } ?: return StubHttp.reply(JSONObject().put("error", "not_found"))
            return StubHttp.reply(JSONObject().put("comments", JSONArray(post.comments.toList().map { comment(post, it, me) })))
        }
        call.query("search")?.let { q ->
            val needle = q.trim().lowercase()
            if (needle.length < 2) return StubHttp.reply(JSONObject().put("error", "short_query"))
            return list(all.filter { it.body.lowercase().contains(needle) }.asReversed())
        }
        call.query("hashtag")?.let { tag ->
            val re = Regex("(^|\\s)#${Regex.escape(tag.removePrefix("#"))}(\\b|$)", RegexOption.IGNORE_CASE)
            return list(page(all.filter { re.containsMatchIn(it.body) }.asReversed(), call))
        }
        if (call.query("notifications") != null) {
            val mine = notifications[me].orEmpty().toList().asReversed()
            return StubHttp.reply(
                StubHttp.ok().put("unread_count", mine.count { !it.read }).put(
                    "notifications",
                    JSONArray(mine.map {
                        JSONObject().put("id", it.id).put("type", it.type).put("actor_name", backend.userByHash(it.actorHash)?.displayName.orEmpty())
                            .put("post_hash", it.postHash).put("preview", it.preview).put("read", it.read).put("created_at", it.createdAt)
                    }),
                ),
            )
        }
        call.query("author_profile")?.let { hash ->
            val author = backend.userByHash(hash) ?: return StubHttp.reply(JSONObject().put("error", "not_found"))
            val own = all.filter { it.authorHash == hash }.asReversed()
            return StubHttp.reply(
                JSONObject().put("profile", profile(author, me)).put("posts", JSONArray(page(own, call).map { json(it, me) }))
                    .put("pinned_posts", JSONArray(own.filter { it.pinned }.map { json(it, me) })).put("pinned_available", true)
                    .put("viewer_hash", me),
            )
        }
        call.query("my_follows")?.let { kind ->
            val whose = call.query("author_hash")?.takeIf { it.isNotBlank() } ?: me
            val hashes = when (kind) {
                "followers" -> follows.filterValues { whose in it }.keys.toList()
                "following" -> follows[whose].orEmpty().toList()
                else -> return StubHttp.reply(JSONObject().put("error", "bad_kind"))
            }
            val users = page2(hashes.sorted().mapNotNull(backend::userByHash), call).map { u ->
                JSONObject().put("user_hash", u.hash).put("username", backend.http.account.usernames[u.hash].orEmpty())
                    .put("display_name", u.displayName).put("avatar_url", backend.http.account.avatarUrl(u.hash))
                    .put("is_following", u.hash in follows[me].orEmpty())
            }
            return StubHttp.reply(StubHttp.ok().put("users", JSONArray(users)))
        }
        if (call.query("post_draft") != null) return StubHttp.reply(StubHttp.ok().put("draft", drafts[me] ?: JSONObject.NULL))
        if (call.query("bookmarks") != null) {
            return StubHttp.reply(
                StubHttp.ok().put("posts", JSONArray(all.filter { me in it.bookmarks }.asReversed().map { json(it, me) }))
                    .put("collections", JSONArray()).put("collections_available", false),
            )
        }
        val sort = call.query("feed_sort") ?: return StubHttp.reply(JSONObject().put("error", "unsupported_mode"))
        val shown = all.filter { it.hash !in dismissed[me].orEmpty() && it.authorHash !in hiddenAuthors[me].orEmpty() }
        val ordered = when (sort) {
            "recent" -> shown.asReversed()
            // Followed authors first, then the most liked and commented, newest first among equals.
            "recommended" -> shown.asReversed().sortedByDescending {
                (if (it.authorHash in follows[me].orEmpty()) 1_000_000 else 0) + it.likes.size + it.comments.size
            }
            else -> return StubHttp.reply(JSONObject().put("error", "bad_sort"))
        }
        return list(page(ordered, call))
    }

    private fun page(items: List<Post>, call: StubHttp.Call): List<Post> {
        val limit = (call.query("limit")?.toIntOrNull() ?: 40).coerceIn(1, 100)
        val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        return items.drop(offset).take(limit)
    }

    private fun <T> page2(items: List<T>, call: StubHttp.Call): List<T> {
        val limit = (call.query("limit")?.toIntOrNull() ?: 80).coerceIn(1, 200)
        val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        return items.drop(offset).take(limit)
    }

    private fun profile(u: FlowChatStubServer.User, viewer: String): JSONObject = JSONObject()
        .put("user_hash", u.hash)
        .put("username", backend.http.account.usernames[u.hash].orEmpty())
        .put("display_name", u.displayName)
        .put("bio", backend.http.account.bios[u.hash].orEmpty())
        .put("avatar_url", backend.http.account.avatarUrl(u.hash))
        .put("posts_count", posts.count { it.authorHash == u.hash })
        .put("followers_count", follows.values.count { u.hash in it })
        .put("following_count", follows[u.hash].orEmpty().size)
        .put("is_self", u.hash == viewer)
        .put("is_following", u.hash in follows[viewer].orEmpty())
        .put("follows_available", true)
        .put("dm_filter", backend.http.account.privacy[u.hash]?.optInt("dm_filter") ?: 0)

    private fun act(call: StubHttp.Call): MockResponse {
        val me = call.user
        val form = call.form()
        if (form.isNotEmpty()) {
            if (form["action"]?.second?.toString(Charsets.UTF_8) != "upload_photo") return StubHttp.refuse("bad_action")
            val bytes = form["photo"]?.second ?: return StubHttp.refuse("no_photo")
            val mime = StubHttp.imageType(bytes) ?: return StubHttp.refuse("not_an_image")
            val id = backend.token(8)
            photos[id] = mime to bytes
            return StubHttp.reply(StubHttp.ok().put("url", "feed_photo.php?id=$id"))
        }
        val body = call.json()
        val post = posts.firstOrNull { it.hash == body.optString("post_hash") }
        return when (body.optString("action")) {
            "create", "schedule" -> {
                val text = body.optString("body").trim()
                val pics = body.optJSONArray("photos")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
                if (text.isEmpty() && pics.isEmpty()) return StubHttp.refuse("empty_post")
                if (text.length > 10_000 || pics.size > 10) return StubHttp.refuse("too_long")
                if (body.optString("action") == "schedule") {
                    val delayMs = body.optLong("publish_at") * 1000 - System.currentTimeMillis()
                    if (delayMs <= 0) return StubHttp.refuse("schedule_past")
                    timer.schedule(Runnable { synchronized(this) { publish(me.hash, text, pics) } }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                    return StubHttp.reply(StubHttp.ok())
                }
                StubHttp.reply(StubHttp.ok().put("post", json(publish(me.hash, text, pics), me.hash)))
            }
            "follow" -> {
                val author = body.optString("author_hash").trim()
                if (author == me.hash || backend.userByHash(author) == null) return StubHttp.refuse("bad_author")
                val mine = follows.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }
                if (!mine.remove(author)) mine.add(author)
                StubHttp.reply(StubHttp.ok().put("following", author in mine).put("followers_count", follows.values.count { author in it }))
            }
            "dismiss" -> {
                post ?: return StubHttp.refuse("not_found")
                dismissed.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }.add(post.hash)
                StubHttp.reply(StubHttp.ok())
            }
            "hide_author" -> {
                val author = body.optString("author_hash").trim()
                if (author == me.hash || backend.userByHash(author) == null) return StubHttp.refuse("bad_author")
                hiddenAuthors.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }.add(author)
                StubHttp.reply(StubHttp.ok())
            }
            "report" -> {
                post ?: return StubHttp.refuse("not_found")
                val reason = body.optString("reason").trim().ifEmpty { return StubHttp.refuse("no_reason") }
                val commentHash = body.optString("comment_hash").trim()
                if (commentHash.isNotEmpty() && post.comments.none { it.hash == commentHash }) return StubHttp.refuse("not_found")
                reports.add(listOf(me.hash, post.hash, commentHash, reason, body.optString("note").trim()))
                StubHttp.reply(StubHttp.ok())
            }
            "draft_save" -> {
                drafts[me.hash] = body.optJSONObject("draft") ?: return StubHttp.refuse("no_draft")
                StubHttp.reply(StubHttp.ok())
            }
            "notification_read" -> {
                val n = notifications[me.hash].orEmpty().firstOrNull { it.id == body.optInt("id") } ?: return StubHttp.refuse("not_found")
                n.read = true
                StubHttp.reply(StubHttp.ok())
            }
            "notifications_clear" -> {
                notifications.remove(me.hash)
                StubHttp.reply(StubHttp.ok())
            }
            "edit" -> {
                post ?: return StubHttp.refuse("not_found")
                if (post.authorHash != me.hash) return StubHttp.refuse("forbidden")
                val text = body.optString("body").trim().ifEmpty { return StubHttp.refuse("empty_body") }
                post.body = text
                post.edited = true
                StubHttp.reply(StubHttp.ok())
            }
            "delete" -> {
                post ?: return StubHttp.refuse("not_found")
                if (post.authorHash != me.hash) return StubHttp.refuse("forbidden")
                posts.remove(post)
                StubHttp.reply(StubHttp.ok())
            }
            "pin" -> {
                post ?: return StubHttp.refuse("not_found")
                if (post.authorHash != me.hash) return StubHttp.refuse("forbidden")
                post.pinned = body.optBoolean("pinned")
                StubHttp.reply(StubHttp.ok())
            }
            "like" -> {
                post ?: return StubHttp.refuse("not_found")
                if (!post.likes.remove(me.hash)) {
                    post.likes.add(me.hash)
                    notify(post.authorHash, "like", me.hash, post.hash, post.body)
                }
                StubHttp.reply(StubHttp.ok().put("liked", me.hash in post.likes).put("likes_count", post.likes.size))
            }
            "bookmark" -> {
                post ?: return StubHttp.refuse("not_found")
                if (!post.bookmarks.remove(me.hash)) post.bookmarks.add(me.hash)
                StubHttp.reply(StubHttp.ok().put("bookmarked", me.hash in post.bookmarks))
            }
            "comment" -> {
                post ?: return StubHttp.refuse("not_found")
                val text = body.optString("body").trim()
                val photo = body.optString("photo").trim()
                if (text.isEmpty() && photo.isEmpty()) return StubHttp.refuse("empty_comment")
                val replyTo = body.optString("reply_to_comment_hash").trim().ifEmpty { null }
                if (replyTo != null && post.comments.none { it.hash == replyTo }) return StubHttp.refuse("reply_not_found")
                val c = Comment(backend.token(8), me.hash, text, photo, replyTo, now())
                post.comments.add(c)
                notify(post.authorHash, "comment", me.hash, post.hash, text)
                mentions(text, me.hash, post.hash)
                StubHttp.reply(StubHttp.ok().put("comment", comment(post, c, me.hash)).put("comments_count", post.comments.size))
            }
            else -> StubHttp.refuse("unsupported_action")
        }
    }

    private fun publish(authorHash: String, text: String, pics: List<String>): Post {
        val created = Post(backend.token(8), authorHash, text, pics, now())
        posts.add(created)
        mentions(text, authorHash, created.hash)
        return created
    }

    private fun notify(userHash: String, type: String, actorHash: String, postHash: String, preview: String) {
        if (userHash == actorHash) return
        notifications.getOrPut(userHash) { Collections.synchronizedList(ArrayList()) }
            .add(Notification(nextNotification.getAndIncrement(), type, actorHash, postHash, preview.take(120), now()))
    }

    /** Notifies the users named as @username in [text]. */
    private fun mentions(text: String, actorHash: String, postHash: String) {
        Regex("@([A-Za-z0-9_]{3,32})").findAll(text).map { it.groupValues[1] }.toSet().forEach { name ->
            backend.http.account.usernames.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }
                ?.let { notify(it.key, "mention", actorHash, postHash, text) }
        }
    }

    private fun json(p: Post, viewer: String): JSONObject {
        val author = backend.userByHash(p.authorHash)
        return JSONObject()
            .put("post_hash", p.hash)
            .put("author_hash", p.authorHash)
            .put("author_name", author?.displayName.orEmpty())
            .put("avatar_url", backend.http.account.avatarUrl(p.authorHash))
            .put("body", p.body)
            .put("created_at", p.createdAt)
            .put("photos", JSONArray(p.photos))
            .put("likes_count", p.likes.size)
            .put("comments_count", p.comments.size)
            .put("is_mine", p.authorHash == viewer)
            .put("liked", viewer in p.likes)
            .put("can_edit", p.authorHash == viewer)
            .put("edited", p.edited)
            .put("bookmarked", viewer in p.bookmarks)
            .put("is_pinned", p.pinned)
    }

    private fun comment(post: Post, c: Comment, viewer: String): JSONObject {
        val o = JSONObject()
            .put("comment_hash", c.hash)
            .put("author_hash", c.authorHash)
            .put("author_name", backend.userByHash(c.authorHash)?.displayName.orEmpty())
            .put("avatar_url", backend.http.account.avatarUrl(c.authorHash))
            .put("body", c.body)
            .put("created_at", c.createdAt)
            .put("is_mine", c.authorHash == viewer)
        if (c.photo.isNotEmpty()) o.put("photo", c.photo)
        c.replyTo?.let { hash ->
            val target = post.comments.firstOrNull { it.hash == hash }
            o.put("reply_to_comment_hash", hash)
            if (target != null) {
                o.put(
                    "reply_to",
                    JSONObject().put("comment_hash", hash).put("author_name", backend.userByHash(target.authorHash)?.displayName.orEmpty())
                        .put("body", target.body),
                )
            }
        }
        return o
    }

    private companion object {
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}
