// Stand-in (see FlowChatStubServer.kt): the feed on feed.php as FeedRepository calls it. GET reads
// by the query present: limit/offset/feed_sort (recent: newest first; recommended: most likes and
// comments first), single_post, search, hashtag, bookmarks, comments; POST JSON {action,...}:
// create, edit, delete, like, bookmark, comment, pin; multipart action upload_photo stores an image
// served at feed_photo.php?id=. Posts are shaped as FeedPostDto, comments as FeedCommentDto, with
// the viewer's own flags (liked, bookmarked, is_mine).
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

    /** Posts, oldest first. */
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())
    val photos = ConcurrentHashMap<String, Pair<String, ByteArray>>()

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
        if (call.query("bookmarks") != null) {
            return StubHttp.reply(
                StubHttp.ok().put("posts", JSONArray(all.filter { me in it.bookmarks }.asReversed().map { json(it, me) }))
                    .put("collections", JSONArray()).put("collections_available", false),
            )
        }
        val sort = call.query("feed_sort") ?: return StubHttp.reply(JSONObject().put("error", "unsupported_mode"))
        val ordered = when (sort) {
            "recent" -> all.asReversed()
            "recommended" -> all.asReversed().sortedByDescending { it.likes.size + it.comments.size }
            else -> return StubHttp.reply(JSONObject().put("error", "bad_sort"))
        }
        return list(page(ordered, call))
    }

    private fun page(items: List<Post>, call: StubHttp.Call): List<Post> {
        val limit = (call.query("limit")?.toIntOrNull() ?: 40).coerceIn(1, 100)
        val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        return items.drop(offset).take(limit)
    }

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
            "create" -> {
                val text = body.optString("body").trim()
                val pics = body.optJSONArray("photos")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
                if (text.isEmpty() && pics.isEmpty()) return StubHttp.refuse("empty_post")
                if (text.length > 10_000 || pics.size > 10) return StubHttp.refuse("too_long")
                val created = Post(backend.token(8), me.hash, text, pics, now())
                posts.add(created)
                StubHttp.reply(StubHttp.ok().put("post", json(created, me.hash)))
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
                if (!post.likes.remove(me.hash)) post.likes.add(me.hash)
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
                StubHttp.reply(StubHttp.ok().put("comment", comment(post, c, me.hash)).put("comments_count", post.comments.size))
            }
            else -> StubHttp.refuse("unsupported_action")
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
