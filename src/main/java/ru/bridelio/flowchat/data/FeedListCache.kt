/*
 * Keeps the latest page of feed posts for each sort mode as one JSON string in a Preferences
 * DataStore, so it can be shown again later. save turns the posts into JSON through encode and
 * toJson and writes them under a key built from the mode. load reads that key and parse rebuilds
 * the posts through toFeedPostUi. All DataStore access runs on Dispatchers.IO. Empty pages are
 * never written, and stored pages that decode to no posts load as null, so a caller gets either at
 * least one post or null.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Последний ответ ленты по каждому режиму.
 */
class FeedListCache(context: Context) {
    /**
     * Takes the application context, so holding this cache does not keep a shorter-lived context
     * such as an activity alive.
     */
    private val store = context.applicationContext.feedListCacheStore

    suspend fun load(sort: FeedSortMode): CachedFeedPage? = withContext(Dispatchers.IO) {
        // first() reads one snapshot of the preferences rather than watching for changes; a
        // missing key returns null without parsing anything.
        val raw = store.data.first()[keyFor(sort)] ?: return@withContext null
        parse(sort, raw)
    }

    suspend fun save(sort: FeedSortMode, posts: List<FeedPostUi>, hasMore: Boolean) {
        // An empty list is ignored, so any earlier non-empty page for this mode stays stored.
        if (posts.isEmpty()) return
        withContext(Dispatchers.IO) {
            store.edit { prefs ->
                prefs[keyFor(sort)] = encode(posts, hasMore).toString()
            }
        }
    }

    suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            // Wipes every key in this DataStore file, which removes the pages of all sort modes at
            // once.
            store.edit { it.clear() }
        }
    }

    companion object {
        /**
         * A mode whose apiValue is x is stored under "feed_x_v1".
         */
        private fun keyFor(sort: FeedSortMode) = stringPreferencesKey("feed_${sort.apiValue}_v1")

        internal fun encode(posts: List<FeedPostUi>, hasMore: Boolean): JSONObject {
            val arr = JSONArray()
            posts.forEach { arr.put(it.toJson()) }
            return JSONObject()
                .put("posts", arr)
                .put("has_more", hasMore)
                .put("saved_at", System.currentTimeMillis())
        }

        /**
         * runCatching turns malformed JSON, or any other exception thrown while decoding, into a
         * null result.
         */
        private fun parse(sort: FeedSortMode, raw: String): CachedFeedPage? = runCatching {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("posts") ?: JSONArray()
            // mapNotNull drops entries that are not JSON objects or that have no usable post_hash.
            val posts = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.toFeedPostUi()
            }
            // A page where no post survives decoding is treated as absent, matching save's refusal
            // to store empty lists.
            if (posts.isEmpty()) return@runCatching null
            CachedFeedPage(
                sort = sort,
                posts = posts,
                hasMore = root.optBoolean("has_more", true),
            )
        }.getOrNull()

        private fun FeedPostUi.toJson(): JSONObject {
            val o = JSONObject()
                .put("post_hash", postHash)
                .put("author_hash", authorHash)
                .put("author_name", authorName)
                .put("author_avatar_url", authorAvatarUrl)
                .put("author_avatar_letter", authorAvatarLetter)
                .put("author_is_moderator", authorIsModerator)
                .put("body", body)
                .put("created_at_label", createdAtLabel)
                .put("photos", JSONArray(photoUrls))
                .put("likes_count", likesCount)
                .put("comments_count", commentsCount)
                .put("views_count", viewsCount)
                .put("is_mine", isMine)
                .put("liked", liked)
                .put("bookmarked", bookmarked)
                .put("can_edit", canEdit)
                .put("edited", edited)
            // music and poll are written only when present, so their keys are absent and decode
            // back to null.
            music?.let {
                o.put(
                    "music",
                    JSONObject()
                        .put("url", it.url)
                        .put("title", it.title)
                        .put("cover_url", it.coverUrl)
                        .put("is_saved", it.isSaved),
                )
            }
            poll?.let { p ->
                val optsArr = JSONArray()
                p.options.forEach { opt ->
                    optsArr.put(
                        JSONObject()
                            .put("id", opt.id)
                            .put("text", opt.text)
                            .put("votes", opt.votes)
                            .put("percent", opt.percent),
                    )
                }
                o.put(
                    "poll",
                    JSONObject()
                        .put("question", p.question)
                        .put("options", optsArr)
                        .put("total_votes", p.totalVotes)
                        .put("my_option_id", p.myOptionId ?: JSONObject.NULL),
                )
            }
            return o
        }

        private fun JSONObject.toFeedPostUi(): FeedPostUi? {
            val hash = optString("post_hash").trim()
            // A post whose hash is missing or only whitespace is rejected and skipped by parse.
            if (hash.isEmpty()) return null
            val photosArr = optJSONArray("photos") ?: JSONArray()
            // Blank photo entries are dropped, so the restored list can be shorter than the stored
            // array.
            val photos = (0 until photosArr.length()).mapNotNull { idx ->
                photosArr.optString(idx).takeIf { it.isNotBlank() }
            }
            val music = optJSONObject("music")?.let { o ->
                FeedMusicUi(
                    url = o.optString("url"),
                    title = o.optString("title"),
                    coverUrl = o.optString("cover_url"),
                    isSaved = o.optBoolean("is_saved"),
                )
            }
            val poll = optJSONObject("poll")?.let { p ->
                val optsArr = p.optJSONArray("options") ?: JSONArray()
                val options = (0 until optsArr.length()).mapNotNull { idx ->
                    optsArr.optJSONObject(idx)?.let { o ->
                        FeedPollOptionUi(
                            id = o.optInt("id"),
                            text = o.optString("text"),
                            votes = o.optInt("votes"),
                            percent = o.optInt("percent"),
                        )
                    }
                }
                FeedPollUi(
                    question = p.optString("question"),
                    options = options,
                    totalVotes = p.optInt("total_votes"),
                    myOptionId = if (p.has("my_option_id") && !p.isNull("my_option_id")) {
                        p.optInt("my_option_id")
                    } else {
                        null
                    },
                )
            }
            return FeedPostUi(
                postHash = hash,
                authorHash = optString("author_hash"),
                authorName = optString("author_name"),
                authorAvatarUrl = optString("author_avatar_url"),
                authorAvatarLetter = optString("author_avatar_letter", "?"),
                authorIsModerator = optBoolean("author_is_moderator"),
                body = optString("body"),
                createdAtLabel = optString("created_at_label"),
                photoUrls = photos,
                music = music,
                poll = poll,
                likesCount = optInt("likes_count"),
                commentsCount = optInt("comments_count"),
                viewsCount = optInt("views_count"),
                isMine = optBoolean("is_mine"),
                liked = optBoolean("liked"),
                bookmarked = optBoolean("bookmarked"),
                canEdit = optBoolean("can_edit"),
                edited = optBoolean("edited"),
            )
        }
    }
}
