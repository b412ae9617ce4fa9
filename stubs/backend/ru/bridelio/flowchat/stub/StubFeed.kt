// Stand-in (see FlowChatStubServer.kt): the feed on feed.php as FeedRepository calls it. GET reads
// by the query present: limit/offset/feed_sort (recent: newest first; recommended: followed
// authors, then most likes and comments), single_post, search, hashtag, bookmarks (with
// collections), comments, notifications, post_draft, author_profile, my_follows, saved_music,
// discover (authors with posts, most followed first), post_analytics and author_analytics (views
// by day: a post served to a user other than its author counts one), scheduled_posts.
// POST JSON {action,...}: create and schedule (published when due; text, photos, music, poll),
// repost (a post of the reposter's own: the caption and the original's [feed_post:<hash>] token),
// edit, delete, pin, like, bookmark, bookmark_collection_create, bookmark_move, poll_vote,
// music_save, comment, follow, dismiss, hide_author, report, draft_save, notification_read,
// notifications_clear; multipart upload_photo / upload_music store an image or a track, served at
// feed_photo.php?id= / feed_music.php?id=. Likes, comments and @username mentions notify the user
// concerned. Post hashes are 64 hex. Posts are shaped as FeedPostDto, comments as FeedCommentDto, with the viewer's flags.
package ru.bridelio.flowchat.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds every feed record in memory, in concurrent maps and synchronized lists keyed by user or
 * post hash, and answers each request through serve under this instance's lock, so a read and an
 * action never interleave; the timer that publishes a scheduled post takes the same lock, while
 * photo and track return stored bytes without it. A GET is routed by whichever query key is found
 * first, in a fixed order that ends with feed_sort, and only the answers built by the inner list
 * helper record a view for each viewer other than the author, keyed by day, which the analytics
 * series later counts. A POST that carries a multipart form is handled as an upload; any other
 * POST is read as JSON, and its post_hash is looked up once before the action is chosen. New
 * bookmark collection ids come from the same counter as notification ids.
 */
class StubFeed(private val backend: FlowChatStubServer) {
    class Comment(val hash: String, val authorHash: String, val body: String, val photo: String, val replyTo: String?, val createdAt: String)

    class Post(val hash: String, val authorHash: String, var body: String, val photos: List<String>, val createdAt: String) {
        val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val bookmarks: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val comments: MutableList<Comment> = Collections.synchronizedList(ArrayList())
        @Volatile var edited = false
        @Volatile var pinned = false
        var music: JSONObject? = null
        var poll: Poll? = null
        val musicSaves: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Per user who bookmarked it: the collection it was moved to. */
        val collections = ConcurrentHashMap<String, Int>()
        /** Per day (yyyy-MM-dd): the users it was served to, once per serving. */
        val views = ConcurrentHashMap<String, MutableList<String>>()
        val viewsCount: Int get() = views.values.sumOf { it.size }
    }

    /** A post held back until [publishAt] (epoch seconds). */
    class Scheduled(val authorHash: String, val body: String, val publishAt: Long)

    class Poll(val question: String, val options: List<String>, val allowMultiple: Boolean, val quizMode: Boolean, val correct: Set<Int>) {
        /** Voter hash to the option ids (1-based) chosen. */
        val votes = ConcurrentHashMap<String, Set<Int>>()
    }

    class Notification(val id: Int, val type: String, val actorHash: String, val postHash: String, val preview: String, val createdAt: String) {
        @Volatile var read = false
    }

    /** Posts, oldest first. */
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())
    val photos = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val tracks = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** Per user: bookmark collections (id to name). */
    val bookmarkCollections = ConcurrentHashMap<String, MutableMap<Int, String>>()
    /** Per user: their notifications, newest last. */
    val notifications = ConcurrentHashMap<String, MutableList<Notification>>()
    /** Per user: the authors they follow, the posts they dismissed and the authors they hid. */
    val follows = ConcurrentHashMap<String, MutableSet<String>>()
    val dismissed = ConcurrentHashMap<String, MutableSet<String>>()
    val hiddenAuthors = ConcurrentHashMap<String, MutableSet<String>>()
    val drafts = ConcurrentHashMap<String, JSONObject>()
    /** Reports as sent: reporter, post, comment or "", reason, note. */
    val reports: MutableList<List<String>> = Collections.synchronizedList(ArrayList())
    val scheduled: MutableList<Scheduled> = Collections.synchronizedList(ArrayList())
    private val nextNotification = java.util.concurrent.atomic.AtomicInteger(1)
    private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-feed").apply { isDaemon = true } }

    fun serve(call: StubHttp.Call): MockResponse = synchronized(this) {
        if (call.isPost) act(call) else read(call)
    }

    fun photo(call: StubHttp.Call): MockResponse =
        photos[call.query("id").orEmpty()]?.let { StubHttp.bytes(it.first, it.second) } ?: StubHttp.refuse("not_found", 404)

    fun track(call: StubHttp.Call): MockResponse =
        tracks[call.query("id").orEmpty()]?.let { StubHttp.bytes(it.first, it.second) } ?: StubHttp.refuse("not_found", 404)

    private fun read(call: StubHttp.Call): MockResponse {
        val me = call.user.hash
        val all = posts.toList()
        fun list(items: List<Post>) = StubHttp.reply(JSONObject().put("posts", JSONArray(items.map { viewed(it, me); json(it, me) })).put("viewer_hash", me))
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
        analytics(call, all)?.let { return it }
        if (call.query("discover") != null) {
            val limit = (call.query("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
            val authors = all.map { it.authorHash }.distinct().filter { it != me && it !in hiddenAuthors[me].orEmpty() }
                .mapNotNull(backend::userByHash).sortedByDescending { u -> follows.values.count { u.hash in it } }.take(limit)
            val channels = authors.map { u ->
                val p = profile(u, me)
                JSONObject().put("user_hash", u.hash).put("username", p.getString("username")).put("display_name", u.displayName)
                    .put("avatar_url", p.getString("avatar_url")).put("bio", p.getString("bio")).put("followers_count", p.getInt("followers_count"))
                    .put("post_count", p.getInt("posts_count")).put("is_following", p.getBoolean("is_following"))
            }
            return StubHttp.reply(StubHttp.ok().put("channels", JSONArray(channels)).put("follows_available", true))
        }
        if (call.query("scheduled_posts") != null) {
            val mine = scheduled.toList().filter { it.authorHash == me }.sortedBy { it.publishAt }
            return StubHttp.reply(StubHttp.ok().put("posts", JSONArray(mine.map { JSONObject().put("body", it.body).put("publish_at", it.publishAt) })))
        }
        if (call.query("post_draft") != null) return StubHttp.reply(StubHttp.ok().put("draft", drafts[me] ?: JSONObject.NULL))
        if (call.query("bookmarks") != null) {
            val collectionId = call.query("collection_id")?.toIntOrNull()
            val marked = all.filter { me in it.bookmarks }.asReversed()
            val mine = bookmarkCollections[me].orEmpty().toSortedMap()
            return StubHttp.reply(
                StubHttp.ok().put("posts", JSONArray(marked.filter { collectionId == null || it.collections[me] == collectionId }.map { json(it, me) }))
                    .put(
                        "collections",
                        JSONArray(mine.map { (id, name) -> JSONObject().put("id", id).put("name", name).put("count", marked.count { it.collections[me] == id }) }),
                    )
                    .put("collections_available", true),
            )
        }
        if (call.query("saved_music") != null) {
            return StubHttp.reply(
                StubHttp.ok().put(
                    "tracks",
                    JSONArray(all.filter { me in it.musicSaves && it.music != null }.asReversed().map {
                        JSONObject().put("post_hash", it.hash).put("author_name", backend.userByHash(it.authorHash)?.displayName.orEmpty())
                            .put("music", it.music).put("viewer_music_saved", true)
                    }),
                ),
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
            when (form["action"]?.second?.toString(Charsets.UTF_8)) {
                "upload_photo" -> {
                    val bytes = form["photo"]?.second ?: return StubHttp.refuse("no_photo")
                    val mime = StubHttp.imageType(bytes) ?: return StubHttp.refuse("not_an_image")
                    val id = backend.token(8)
                    photos[id] = mime to bytes
                    return StubHttp.reply(StubHttp.ok().put("url", "feed_photo.php?id=$id"))
                }
                "upload_music" -> {
                    val bytes = form["music"]?.second ?: return StubHttp.refuse("no_music")
                    val mime = audioType(bytes) ?: return StubHttp.refuse("not_audio")
                    if (bytes.size > 30 * 1024 * 1024) return StubHttp.refuse("too_large")
                    val id = backend.token(8)
                    tracks[id] = mime to bytes
                    val title = form["title"]?.second?.toString(Charsets.UTF_8)?.trim().orEmpty()
                    return StubHttp.reply(StubHttp.ok().put("url", "feed_music.php?id=$id").put("detected_title", title).put("cover_url", ""))
                }
                else -> return StubHttp.refuse("bad_action")
            }
        }
        val body = call.json()
        val post = posts.firstOrNull { it.hash == body.optString("post_hash") }
        return when (body.optString("action")) {
            "create", "schedule" -> {
                val text = body.optString("body").trim()
                val pics = body.optJSONArray("photos")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
                val music = body.optJSONObject("music")
                if (music != null && (tracks[music.optString("url").substringAfter("feed_music.php?id=", "")] == null)) return StubHttp.refuse("bad_music")
                val poll = body.optJSONObject("poll")?.let { p ->
                    val options = p.optJSONArray("options")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty()
                    val correct = p.optJSONArray("correct_option_indices")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty().toSet()
                    val quiz = p.optBoolean("quiz_mode")
                    if (p.optString("question").isBlank() || options.size !in 2..10 || options.any { it.isEmpty() } ||
                        (quiz && (correct.isEmpty() || correct.any { it !in options.indices }))
                    ) {
                        return StubHttp.refuse("bad_poll")
                    }
                    Poll(p.optString("question").trim(), options, p.optBoolean("allow_multiple"), quiz, correct.map { it + 1 }.toSet())
                }
                if (text.isEmpty() && pics.isEmpty() && music == null && poll == null) return StubHttp.refuse("empty_post")
                if (text.length > 10_000 || pics.size > 10) return StubHttp.refuse("too_long")
                val make = { publish(me.hash, text, pics).also { it.music = music; it.poll = poll } }
                if (body.optString("action") == "schedule") {
                    val delayMs = body.optLong("publish_at") * 1000 - System.currentTimeMillis()
                    if (delayMs <= 0) return StubHttp.refuse("schedule_past")
                    val held = Scheduled(me.hash, text, body.optLong("publish_at")).also { scheduled.add(it) }
                    timer.schedule(Runnable { synchronized(this) { scheduled.remove(held); make() } }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                    return StubHttp.reply(StubHttp.ok())
                }
                StubHttp.reply(StubHttp.ok().put("post", json(make(), me.hash)))
            }
            "repost" -> {
                post ?: return StubHttp.refuse("not_found")
                val text = listOf(body.optString("caption").trim(), "[feed_post:${post.hash}]").filter { it.isNotEmpty() }.joinToString("\n")
                StubHttp.reply(StubHttp.ok().put("post", json(publish(me.hash, text, emptyList()), me.hash)))
            }
            "poll_vote" -> {
                val poll = post?.poll ?: return StubHttp.refuse("not_found")
                val ids = body.optJSONArray("option_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty().toSet()
                if (ids.isEmpty() || ids.any { it !in 1..poll.options.size } || (!poll.allowMultiple && ids.size > 1)) return StubHttp.refuse("bad_option")
                if (poll.votes.putIfAbsent(me.hash, ids) != null) return StubHttp.refuse("already_voted")
                StubHttp.reply(StubHttp.ok().put("poll", pollJson(poll, me.hash)))
            }
            "music_save" -> {
                if (post?.music == null) return StubHttp.refuse("not_found")
                if (!post.musicSaves.remove(me.hash)) post.musicSaves.add(me.hash)
                StubHttp.reply(StubHttp.ok().put("music_saved", me.hash in post.musicSaves))
            }
            "bookmark_collection_create" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty() || name.length > 64) return StubHttp.refuse("bad_name")
                val mine = bookmarkCollections.getOrPut(me.hash) { ConcurrentHashMap() }
                if (mine.values.any { it.equals(name, ignoreCase = true) }) return StubHttp.refuse("name_taken")
                val id = nextNotification.getAndIncrement()
                mine[id] = name
                StubHttp.reply(StubHttp.ok().put("collection", JSONObject().put("id", id).put("name", name).put("count", 0)))
            }
            "bookmark_move" -> {
                post ?: return StubHttp.refuse("not_found")
                if (me.hash !in post.bookmarks) return StubHttp.refuse("not_bookmarked")
                if (body.isNull("collection_id")) {
                    post.collections.remove(me.hash)
                } else {
                    val id = body.optInt("collection_id")
                    if (bookmarkCollections[me.hash]?.containsKey(id) != true) return StubHttp.refuse("collection_not_found")
                    post.collections[me.hash] = id
                }
                StubHttp.reply(StubHttp.ok())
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
                if (post.bookmarks.remove(me.hash)) post.collections.remove(me.hash) else post.bookmarks.add(me.hash)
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
        val created = Post(backend.token(32), authorHash, text, pics, now())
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
            .put("views_count", p.viewsCount)
            .put("is_mine", p.authorHash == viewer)
            .put("liked", viewer in p.likes)
            .put("can_edit", p.authorHash == viewer)
            .put("edited", p.edited)
            .put("bookmarked", viewer in p.bookmarks)
            .put("is_pinned", p.pinned)
            .put("music", p.music ?: JSONObject.NULL)
            .put("music_saved", viewer in p.musicSaves)
            .put("poll", p.poll?.let { pollJson(it, viewer) } ?: JSONObject.NULL)
            .put("collection_id", p.collections[viewer] ?: JSONObject.NULL)
    }

    private fun viewed(p: Post, viewer: String) {
        if (viewer != p.authorHash) p.views.getOrPut(now().take(10)) { Collections.synchronizedList(ArrayList()) }.add(viewer)
    }

    /** Views and reach (distinct viewers) of [own] posts on each of the last seven days, oldest first. */
    private fun series(own: List<Post>): JSONArray {
        val today = java.time.LocalDate.now()
        return JSONArray((6 downTo 0).map { back ->
            val day = today.minusDays(back.toLong()).toString()
            val seen = own.flatMap { it.views[day].orEmpty().toList() }
            JSONObject().put("date", day).put("views", seen.size).put("reach", seen.toSet().size)
        })
    }

    /** GET post_analytics=<hash> (the author's own post) and author_analytics=1; null for other modes. */
    private fun analytics(call: StubHttp.Call, all: List<Post>): MockResponse? {
        val me = call.user.hash
        call.query("post_analytics")?.let { hash ->
            val post = all.firstOrNull { it.hash == hash } ?: return StubHttp.refuse("not_found")
            if (post.authorHash != me) return StubHttp.refuse("forbidden")
            return StubHttp.reply(StubHttp.ok().put("post_hash", hash).put("series", series(listOf(post))))
        }
        if (call.query("author_analytics") == null) return null
        val own = all.filter { it.authorHash == me }
        val top = own.sortedByDescending { it.viewsCount }.take(5).map {
            JSONObject().put("post_hash", it.hash).put("body_preview", it.body.take(120)).put("views_count", it.viewsCount)
                .put("likes_count", it.likes.size).put("comments_count", it.comments.size)
        }
        return StubHttp.reply(
            StubHttp.ok().put("series", series(own)).put("total_posts", own.size).put("total_views", own.sumOf { it.viewsCount })
                .put("total_likes", own.sumOf { it.likes.size }).put("followers_count", follows.values.count { me in it })
                .put("top_posts", JSONArray(top)),
        )
    }

    /** The poll as [viewer] sees it; a quiz shows its right answers once the viewer voted. */
    private fun pollJson(poll: Poll, viewer: String): JSONObject {
        val mine = poll.votes[viewer].orEmpty()
        return JSONObject()
            .put("question", poll.question)
            .put(
                "options",
                JSONArray(poll.options.mapIndexed { i, text ->
                    JSONObject().put("id", i + 1).put("text", text).put("votes", poll.votes.values.count { (i + 1) in it })
                        .apply { if (poll.quizMode && mine.isNotEmpty()) put("is_correct", (i + 1) in poll.correct) }
                }),
            )
            .put("total_votes", poll.votes.size)
            .put("my_option_id", mine.minOrNull() ?: JSONObject.NULL)
            .put("my_option_ids", JSONArray(mine.sorted()))
            .put("allow_multiple", poll.allowMultiple)
            .put("quiz_mode", poll.quizMode)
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
        /** The audio type of [data] by its leading bytes: MP3 (ID3 or frame sync), Ogg, FLAC, WAV or MP4/M4A. */
        fun audioType(data: ByteArray): String? {
            fun at(i: Int, s: String) = data.size >= i + s.length && String(data, i, s.length, Charsets.ISO_8859_1) == s
            return when {
                at(0, "ID3") || (data.size > 2 && data[0] == 0xFF.toByte() && (data[1].toInt() and 0xE0) == 0xE0) -> "audio/mpeg"
                at(0, "OggS") -> "audio/ogg"
                at(0, "fLaC") -> "audio/flac"
                at(0, "RIFF") && at(8, "WAVE") -> "audio/wav"
                at(4, "ftyp") -> "audio/mp4"
                else -> null
            }
        }

        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}
