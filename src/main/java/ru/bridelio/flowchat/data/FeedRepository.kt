/*
 * Turns every feed, post, comment, bookmark, notification and profile operation into HTTP calls
 * and maps the replies to UI models. Reads go through execute, which returns the body text or
 * throws httpError. Writes are built as a JSONObject that starts with action(...) and are sent by
 * postJson. Each reply is parsed by FeedJsonParser, or by Moshi directly, checked for an error or
 * a missing ok, and mapped through FeedMappers or local helpers, with failures raised as
 * ApiException with status 0. Post creation depends on the order of calls in composedPost: photos
 * and the track are uploaded first, and only then is the create or schedule object posted.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Every feed and profile call. Reads are GETs on feed.php (FeedApi); writes POST one JSON object
 * {action,…} to feed.php (postJson). A non-2xx status becomes ApiException with the body's error
 * as code and message, a 2xx reply with ok other than true or an error becomes ApiException with
 * status 0.
 */
class FeedRepository(httpClient: OkHttpClient) {
    /**
     * All three API interfaces come from one Retrofit instance, and the media uploader gets the
     * same httpClient, so every request shares that client's configuration.
     */
    private val retrofit = FlowChatHttp.newRetrofit(httpClient)
    /**
     * Internal rather than private, so that the package-level call helpers, which receive this
     * repository, can reach feed.php.
     */
    internal val feedApi: FeedApi = retrofit.create(FeedApi::class.java)
    private val profileApi: ProfileApi = retrofit.create(ProfileApi::class.java)
    private val profileLookupApi: ProfileLookupApi = retrofit.create(ProfileLookupApi::class.java)
    private val mediaUpload = ChatMediaUpload(httpClient)

    /** Returns the body of a 2xx reply; any other status throws [httpError]. */
    fun execute(response: Response<ResponseBody>): String {
        // Retrofit fills body() only for 2xx replies, so a failed reply is read from errorBody().
        // string() consumes the stream, so each body is read just once here. When both are null
        // the text is "".
        val raw = response.body()?.string() ?: response.errorBody()?.string().orEmpty()
        if (!response.isSuccessful) throw httpError(response.code(), raw)
        return raw
    }

    /**
     * Lets callers pass the request as a suspending lambda, so it runs inside the caller's
     * withContext and its exceptions reach the same checks.
     */
    suspend fun execute(call: suspend () -> Response<ResponseBody>): String = execute(call())

    /** Posts [body] as JSON to feed.php and returns the reply text of a 2xx status. */
    suspend fun postJson(body: JSONObject): String =
        execute(feedApi.postAction(body.toString().toRequestBody(JSON_MEDIA_TYPE)))

    /** Throws unless the reply is {ok:true} without an error. */
    fun ensureOk(raw: String) {
        // Used by the writes whose reply carries nothing but a status.
        val r = FeedJsonParser.parseActionError(raw)
        // A missing ok counts as failure, so a reply of {} throws "action_failed". When the server
        // sends an error, it becomes both the code and the message.
        if (r.error != null || r.ok != true) {
            throw ApiException(r.error ?: "action_failed", r.error ?: "Не удалось выполнить действие", 0)
        }
    }

    /**
     * The page is requested with PAGE_SIZE as the limit and the caller's offset. Unlike ensureOk,
     * only the error field is checked here, not ok.
     */
    suspend fun loadFeed(offset: Int, sortMode: FeedSortMode): FeedPage = withContext(Dispatchers.IO) {
        val p = FeedJsonParser.parseFeedList(execute { FeedRawCall(this@FeedRepository, PAGE_SIZE, offset, sortMode)() })
        if (p.error != null) throw ApiException(p.error, "Не удалось загрузить ленту", 0)
        val dtos = p.posts.orEmpty()
        // A full page means the server may have more; the count is taken before dropping posts
        // the mapper rejects, so a page with a bad post does not end paging.
        FeedPage(FeedMappers.mapPosts(dtos), hasMore = dtos.size >= PAGE_SIZE)
    }

    /**
     * The fully qualified name is needed because an unqualified call inside the class would
     * resolve to this member and recurse. The repository is handed over so the helper can reuse
     * execute.
     */
    suspend fun loadSinglePost(postHash: String): FeedPostUi = ru.bridelio.flowchat.data.loadSinglePost(this, postHash)

    /**
     * Qualified for the same reason as loadSinglePost, which otherwise would call itself.
     */
    suspend fun loadHashtagPosts(tag: String): List<FeedPostUi> = ru.bridelio.flowchat.data.loadHashtagPosts(this, tag)

    /** Returns the server's liked flag and like count. */
    suspend fun toggleLike(postHash: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        // Sends, for example, {"action":"like","post_hash":"<hash>"}. The returned pair holds the
        // server's values, not a local flip of the old state.
        val r = FeedJsonParser.parseLikeToggle(postJson(action("like").put("post_hash", postHash)))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось поставить лайк")
        r.liked to r.likesCount
    }

    /** Returns whether the post is bookmarked now. */
    suspend fun toggleBookmark(postHash: String): Boolean = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseBookmarkToggle(postJson(action("bookmark").put("post_hash", postHash)))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось сохранить пост")
        r.bookmarked
    }

    /** Returns whether the post's track is in the saved music now. */
    suspend fun toggleMusicSave(postHash: String): Boolean = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseMusicSave(postJson(action("music_save").put("post_hash", postHash)))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось сохранить трек")
        r.musicSaved
    }

    /** Sends the chosen option ids and returns the poll as the server counts it after the vote. */
    suspend fun votePoll(postHash: String, optionIds: List<Int>): FeedPollUi? = withContext(Dispatchers.IO) {
        // An empty selection is rejected before any request is made.
        if (optionIds.isEmpty()) throw ApiException("no_option", "Выберите вариант", 0)
        // JSONArray(Collection) writes the ids as a JSON array, so [1, 3] becomes
        // "option_ids":[1,3].
        val o = action("poll_vote").put("post_hash", postHash).put("option_ids", JSONArray(optionIds))
        val r = FeedJsonParser.parsePollVote(postJson(o))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось проголосовать")
        // Even a reply with ok true fails when it carries no poll object.
        val poll = r.poll ?: throw ApiException("no_poll", "Пустой ответ", 0)
        FeedMappers.mapPoll(poll)
    }

    /** Returns the following flag and the author's follower count. */
    suspend fun toggleFollow(authorHash: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseFollowToggle(postJson(action("follow").put("author_hash", authorHash)))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось подписаться")
        r.following to r.followersCount
    }

    /**
     * The pinned flag is sent as a JSON boolean, so the same action both pins and unpins.
     */
    suspend fun setPostPinned(postHash: String, pinned: Boolean) = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("pin").put("post_hash", postHash).put("pinned", pinned)))
    }

    suspend fun deletePost(postHash: String) = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("delete").put("post_hash", postHash)))
    }

    suspend fun dismissPost(postHash: String) = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("dismiss").put("post_hash", postHash)))
    }

    suspend fun hideAuthor(authorHash: String) = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("hide_author").put("author_hash", authorHash)))
    }

    /**
     * Builds the action object with this repository and invokes it at once.
     */
    suspend fun editPost(postHash: String, body: String) = EditPostAction(this, postHash, body)()

    /** Uploads the draft's photos and track, then creates the post and returns it. */
    suspend fun publishPost(context: Context, draft: FeedComposeDraft): FeedPostUi = withContext(Dispatchers.IO) {
        // composedPost uploads the media before this create request is sent, so an upload failure
        // means the create action is never posted.
        val r = FeedJsonParser.parseCreatePost(postJson(composedPost(context, draft, action("create"))))
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось опубликовать пост")
        r.post?.let { FeedMappers.mapPost(it) } ?: throw ApiException("no_post", "Пустой ответ", 0)
    }

    /** Like [publishPost], with the post held back until [publishAtEpochSec]. */
    suspend fun schedulePost(context: Context, draft: FeedComposeDraft, publishAtEpochSec: Long) =
        withContext(Dispatchers.IO) {
            // The time is in seconds and is multiplied by 1000 to compare with the clock in
            // milliseconds. A time equal to now counts as past. The check comes before
            // composedPost, so no upload happens for a past time.
            if (publishAtEpochSec * 1000 <= System.currentTimeMillis()) {
                throw ApiException("schedule_past", "Время публикации уже прошло", 0)
            }
            val o = composedPost(context, draft, action("schedule").put("publish_at", publishAtEpochSec))
            ensureOk(postJson(o))
        }

    /** The saved draft object, or null when none is stored. */
    suspend fun loadPostDraft(): JSONObject? = withContext(Dispatchers.IO) {
        // The text is trimmed and rejected when empty, then passed through
        // FeedDveTransport.decodeFeedResponseBody and parsed. A body that is not a JSON object
        // makes the org.json constructor throw JSONException.
        val j = JSONObject(FeedDveTransport.decodeFeedResponseBody(nonBlank(execute { postDraftRaw(this@FeedRepository) })))
        // The error string is used as both code and message.
        j.optString("error").takeIf { it.isNotBlank() }?.let { throw ApiException(it, it, 0) }
        // optJSONObject gives null when "draft" is missing or is not an object.
        j.optJSONObject("draft")
    }

    suspend fun savePostDraft(draft: JSONObject) = withContext(Dispatchers.IO) {
        // The whole draft object is nested under "draft" as it stands.
        ensureOk(postJson(action("draft_save").put("draft", draft)))
    }

    suspend fun loadComments(postHash: String): List<FeedCommentUi> = withContext(Dispatchers.IO) {
        // Only the error field is checked. Comments with a blank hash are dropped before mapping.
        val r = FeedJsonParser.parseComments(execute { CommentsRawCall(this@FeedRepository, postHash)() })
        if (r.error != null) throw ApiException(r.error, "Не удалось загрузить комментарии", 0)
        r.comments.orEmpty().filter { it.commentHash.isNotBlank() }.map { mapComment(it) }
    }

    /** Returns the notifications and the unread count. */
    suspend fun loadNotifications(): Pair<List<FeedNotificationUi>, Int> = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseNotifications(execute { notificationsRaw(this@FeedRepository) })
        if (r.error != null) throw ApiException(r.error, "Не удалось загрузить уведомления", 0)
        // A negative unread count is clamped, so -3 becomes 0.
        r.notifications.orEmpty().map { it.toUi() } to r.unreadCount.coerceAtLeast(0)
    }

    suspend fun markNotificationRead(id: Int) = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("notification_read").put("id", id)))
    }

    suspend fun clearAllNotifications() = withContext(Dispatchers.IO) {
        ensureOk(postJson(action("notifications_clear")))
    }

    suspend fun loadDiscoverChannels(): DiscoverPage = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseDiscover(execute { DiscoverChannelsRawCall(this@FeedRepository)() })
        // Here only an explicit ok false fails, so a reply that leaves out ok is accepted, unlike
        // the toggles, which need ok true.
        if (r.error != null || r.ok == false) throw actionFailed(r.error, "Не удалось загрузить каналы")
        DiscoverPage(
            channels = r.channels.orEmpty().filter { it.userHash.isNotBlank() }.map { c ->
                val name = c.displayName.trim().ifBlank { c.username.trim() }.ifBlank { "Пользователь" }
                DiscoverChannelUi(
                    userHash = c.userHash,
                    username = c.username.trim().removePrefix("@"),
                    displayName = name,
                    avatarLetter = letterOf(name),
                    avatarUrl = FeedMappers.resolveMediaUrl(c.avatarUrl),
                    avatarColor = c.avatarColor?.trim().orEmpty().ifBlank { DEFAULT_AVATAR_COLOR },
                    isModerator = c.isModerator,
                    bio = c.bio.trim(),
                    followersCount = c.followersCount,
                    postCount = c.postCount,
                    isFollowing = c.isFollowing,
                )
            },
            followsAvailable = r.followsAvailable,
        )
    }

    /** [kind] selects the list on the server ("followers" or "following" of [authorHash]). */
    suspend fun loadFollowList(kind: String, authorHash: String?): List<FollowUserUi> = withContext(Dispatchers.IO) {
        val raw = execute { FollowListRawCall(this@FeedRepository, kind, authorHash)() }
        // The body is decoded with Moshi directly instead of FeedJsonParser. A null result from
        // fromJson becomes parse_error.
        val r = FlowChatHttp.moshi.adapter(FollowListResponse::class.java).fromJson(FeedDveTransport.decodeFeedResponseBody(nonBlank(raw)))
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
        if (r.error != null || r.ok == false) throw actionFailed(r.error, "Не удалось загрузить список")
        r.users.orEmpty().filter { it.userHash.isNotBlank() }.map { u ->
            val handle = u.username.trim().removePrefix("@")
            val name = u.displayName.trim().ifBlank { handle }.ifBlank { "Пользователь" }
            FollowUserUi(
                userHash = u.userHash,
                displayName = name,
                handle = if (handle.isNotEmpty()) "@$handle" else "",
                avatarUrl = FeedMappers.resolveMediaUrl(u.avatarUrl),
                avatarColor = u.avatarColor?.trim().orEmpty().ifBlank { DEFAULT_AVATAR_COLOR },
                avatarLetter = letterOf(name),
                isFollowing = u.isFollowing == true,
            )
        }
    }

    suspend fun loadBookmarks(collectionId: Int? = null): BookmarksPage = withContext(Dispatchers.IO) {
        // collectionId is passed through to the call unchanged, and null is its default.
        val r = FeedJsonParser.parseBookmarks(execute { BookmarksRawCall(this@FeedRepository, collectionId)() })
        if (r.error != null || r.ok == false) throw actionFailed(r.error, "Не удалось загрузить закладки")
        BookmarksPage(
            posts = FeedMappers.mapPosts(r.posts),
            collections = r.collections.orEmpty().map { BookmarkCollectionUi(it.id, it.name.trim(), it.count) },
            collectionsAvailable = r.collectionsAvailable,
        )
    }

    /** Creates a bookmark folder and returns it. */
    suspend fun createBookmarkCollection(name: String): BookmarkCollectionUi = withContext(Dispatchers.IO) {
        // The name is trimmed first, so "  " counts as empty and is rejected without a request.
        val n = name.trim()
        if (n.isEmpty()) throw ApiException("empty_name", "Пустое название", 0)
        val raw = postJson(action("bookmark_collection_create").put("name", n))
        // Parsed with Moshi like loadFollowList, after the same non-blank check and decoding.
        val r = FlowChatHttp.moshi.adapter(FeedBookmarkCollectionResponse::class.java)
            .fromJson(FeedDveTransport.decodeFeedResponseBody(nonBlank(raw)))
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
        if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось создать папку")
        // Even with ok true, a reply without the collection object fails.
        val c = r.collection ?: throw ApiException("no_collection", "Пустой ответ", 0)
        BookmarkCollectionUi(c.id, c.name.trim(), c.count)
    }

    /**
     * Qualified to reach the package-level moveBookmark instead of this member.
     */
    suspend fun moveBookmark(postHash: String, collectionId: Int?) = ru.bridelio.flowchat.data.moveBookmark(this, postHash, collectionId)

    /** Daily views of one own post (GET feed.php?post_analytics=<hash>), in the order sent. */
    suspend fun loadPostAnalytics(postHash: String): List<FeedAnalyticsPointUi> = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parsePostAnalytics(execute { postAnalyticsRaw(this@FeedRepository, postHash) })
        if (r.error != null || r.ok == false) throw actionFailed(r.error, "Не удалось загрузить статистику")
        // Each date is trimmed and turned into a day-separator label. The views are copied as
        // sent.
        r.series.orEmpty().map { FeedAnalyticsPointUi(dateLabel = FeedDateFormat.formatDaySeparator(it.date.trim()), views = it.views) }
    }

    suspend fun loadSavedMusic(): List<SavedMusicTrackUi> = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseSavedMusic(execute { savedMusicRaw(this@FeedRepository) })
        if (r.error != null || r.ok == false) throw actionFailed(r.error, "Не удалось загрузить музыку")
        // Tracks with no music object, or whose URL resolves to blank, are dropped, so the list
        // can be shorter than the server's.
        r.tracks.orEmpty().mapNotNull { t ->
            val m = t.music ?: return@mapNotNull null
            val url = FeedMappers.resolveMediaUrl(m.url)
            if (url.isBlank()) return@mapNotNull null
            SavedMusicTrackUi(
                postHash = t.postHash,
                title = m.title.trim().ifBlank { "Без названия" },
                authorName = t.authorName.trim().ifBlank { "Пользователь" },
                coverUrl = FeedMappers.resolveMediaUrl(m.coverUrl ?: ""),
                musicUrl = url,
                // A missing flag means the list itself is the saved music.
                isSaved = t.viewerMusicSaved ?: true,
            )
        }
    }

    suspend fun loadAuthorProfile(authorHash: String): AuthorProfilePage = withContext(Dispatchers.IO) {
        val r = FeedJsonParser.parseAuthorProfile(execute { AuthorProfileRawCall(this@FeedRepository, authorHash)() })
        if (r.error != null) throw ApiException(r.error, "Не удалось загрузить профиль", 0)
        // A reply without an error but also without a profile is reported as not_found.
        val profile = r.profile ?: throw ApiException("not_found", "Профиль не найден", 0)
        AuthorProfilePage(
            profile = FeedMappers.mapAuthorProfile(profile),
            posts = FeedMappers.mapPosts(r.posts),
            pinnedPosts = FeedMappers.mapPosts(r.pinnedPosts),
            pinnedAvailable = r.pinnedAvailable,
        )
    }

    suspend fun loadOwnProfile(userHash: String): ProfilePage = withContext(Dispatchers.IO) {
        // Uses a different raw call from loadAuthorProfile but the same parser, and is mapped with
        // mapProfile instead of mapAuthorProfile.
        val r = FeedJsonParser.parseAuthorProfile(execute { ownProfileRaw(this@FeedRepository, userHash) })
        if (r.error != null) throw ApiException(r.error, "Не удалось загрузить профиль", 0)
        val profile = r.profile ?: throw ApiException("not_found", "Профиль не найден", 0)
        ProfilePage(FeedMappers.mapProfile(profile), FeedMappers.mapPosts(r.posts))
    }

    suspend fun updateProfile(firstName: String, lastName: String, username: String, bio: String): UpdateProfileResponse =
        withContext(Dispatchers.IO) {
            // Every field is trimmed, and one leading "@" is removed from the username. The body
            // goes through profileApi, not postJson.
            val body = UpdateProfileBody(firstName.trim(), lastName.trim(), username.trim().removePrefix("@"), bio.trim())
            val r = FeedJsonParser.parseUpdateProfile(execute { profileApi.updateProfile(body) })
            if (r.error != null || r.ok != true) throw actionFailed(r.error, "Не удалось сохранить профиль")
            // The parsed reply is returned whole, so callers read the saved values from it.
            r
        }

    /** Adds the draft's text, uploaded photo URLs, uploaded track and poll to [o]. */
    private suspend fun composedPost(context: Context, draft: FeedComposeDraft, o: JSONObject): JSONObject {
        val text = draft.text.trim()
        // Whitespace-only text counts as empty. A post needs at least one of text, photos, a track
        // or a poll.
        if (text.isEmpty() && draft.photoUris.isEmpty() && draft.musicUri == null && draft.poll == null) {
            throw ApiException("empty_post", "Пустой пост", 0)
        }
        o.put("body", text)
        if (draft.photoUris.isNotEmpty()) {
            // Photos are uploaded one by one in the draft's order. The first failure aborts the
            // post, and the remaining photos are never sent.
            o.put("photos", JSONArray(draft.photoUris.map { mediaUpload.uploadPhoto(context, it) }))
        }
        draft.musicUri?.let { uri ->
            val m = uploadMusic(context, uri, draft.musicTitle)
            o.put("music", JSONObject().put("url", m.url).put("title", m.title).put("cover_url", m.coverUrl))
        }
        draft.poll?.let { poll ->
            val options = poll.options.map { it.trim() }.filter { it.isNotEmpty() }
            // kept holds the original indices of the non-blank options, in the same order as
            // options.
            val kept = poll.options.indices.filter { poll.options[it].trim().isNotEmpty() }
            // Needs a non-blank question and at least two non-blank options after trimming.
            if (poll.question.isBlank() || options.size < 2) throw ApiException("bad_poll", "Нужен вопрос и два варианта", 0)
            val p = JSONObject()
                .put("question", poll.question.trim())
                .put("options", JSONArray(options))
                .put("allow_multiple", poll.allowMultiple)
                .put("quiz_mode", poll.quizMode)
            // Correct answers are renumbered to positions in the filtered list. With options ["A",
            // " ", "C"], kept is [0, 2]. An index of 2 maps to 1, and an index of 1, pointing at
            // the blank option, maps to -1 and is dropped. The result is sorted.
            if (poll.quizMode) p.put("correct_option_indices", JSONArray(poll.correctOptionIndices.map { kept.indexOf(it) }.filter { it >= 0 }.sorted()))
            o.put("poll", p)
        }
        return o
    }

    /** Sends the audio at [uri] as multipart field "music" with action "upload_music". */
    private suspend fun uploadMusic(context: Context, uri: Uri, title: String): UploadedFeedMusic {
        val resolver = context.contentResolver
        // The whole file is read into memory. A null stream from the resolver becomes music_read.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("music_read", "Не удалось прочитать трек", 0)
        // Falls back to audio/mpeg when the resolver does not know the type.
        val mime = resolver.getType(uri) ?: "audio/mpeg"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "upload_music")
            .addFormDataPart("title", title.trim())
            .addFormDataPart("music", "track", bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        val r = FeedJsonParser.parseUploadMusic(execute { feedApi.postAction(body) })
        val url = r.url?.trim().orEmpty()
        // A reply with ok true but without a URL still fails.
        if (r.error != null || r.ok != true || url.isEmpty()) throw actionFailed(r.error, "Не удалось загрузить трек")
        return UploadedFeedMusic(
            url = url,
            title = title.trim().ifBlank { r.detectedTitle?.trim().orEmpty() }.ifBlank { "Без названия" },
            coverUrl = r.coverUrl?.trim().orEmpty(),
        )
    }

    private fun mapComment(dto: FeedCommentDto): FeedCommentUi {
        // The fallback name is also the source of the avatar letter.
        val author = dto.authorName.trim().ifBlank { "Пользователь" }
        return FeedCommentUi(
            commentHash = dto.commentHash,
            authorHash = dto.authorHash,
            authorName = author,
            body = dto.body.trim(),
            createdAtLabel = FeedDateFormat.format(dto.createdAt),
            isMine = dto.isMine,
            avatarUrl = FeedMappers.resolveMediaUrl(dto.avatarUrl),
            avatarColor = dto.avatarColor?.trim().orEmpty().ifBlank { DEFAULT_AVATAR_COLOR },
            avatarLetter = letterOf(author),
            photoUrl = FeedMappers.resolveMediaUrl(dto.photoUrl ?: dto.photo ?: ""),
            isReply = !dto.replyToCommentHash.isNullOrBlank(),
            replyTo = dto.replyTo?.let {
                FeedCommentReplyUi(
                    authorName = it.authorName?.trim().orEmpty().ifBlank { "Пользователь" },
                    body = it.body?.trim().orEmpty(),
                )
            },
        )
    }

    /**
     * Every posted object starts here, so "action" is always its first key.
     */
    private fun action(name: String) = JSONObject().put("action", name)

    /**
     * The code falls back to "action_failed" and the message to the given text. A server error
     * fills both.
     */
    private fun actionFailed(error: String?, fallback: String) = ApiException(error ?: "action_failed", error ?: fallback, 0)

    /**
     * Returns the trimmed text. The ifEmpty branch throws instead of supplying a value.
     */
    private fun nonBlank(raw: String): String =
        raw.trim().ifEmpty { throw ApiException("empty_body", "Пустой ответ сервера", 0) }

    /**
     * Takes the first character in upper case, so "élan" gives "É". An empty name gives "?".
     */
    private fun letterOf(name: String) = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /**
     * Returns the raw response without execute, leaving status handling to the caller.
     */
    internal suspend fun searchPostsRaw(q: String): Response<ResponseBody> =
        feedApi.searchPosts(q)
    suspend fun postComment(
        context: Context,
        postHash: String,
        body: String,
        replyToCommentHash: String?,
        photoUri: Uri?,
    ): Pair<FeedCommentUi, Int> = withContext(Dispatchers.IO) {
        // Builds the comment object directly instead of through action(), with the same "action"
        // key.
        val o = JSONObject().put("action", "comment").put("post_hash", postHash).put("body", body.trim())
        if (!replyToCommentHash.isNullOrBlank()) {
            o.put("reply_to_comment_hash", replyToCommentHash)
        }
        if (photoUri != null) {
            // The photo is uploaded before the emptiness check, so a photo-only comment is
            // accepted. A blank returned URL is treated as an upload failure.
            val photo = mediaUpload.uploadPhoto(context, photoUri).trim()
            if (photo.isEmpty()) {
                throw ApiException("photo_upload", "Не удалось загрузить фото", 0)
            }
            o.put("photo", photo)
        }
        // Text that is blank after trimming is allowed only when a photo was attached above.
        if (body.trim().isEmpty() && !o.has("photo")) {
            throw ApiException("empty_comment", "Пустой комментарий", 0)
        }
        val r = FeedJsonParser.parseCommentPost(postJson(o))
        if (r.error != null || r.ok != true) {
            throw ApiException(
                r.error ?: "comment_failed",
                r.error ?: "Не удалось отправить комментарий",
                0,
            )
        }
        val user = r.comment?.let { mapComment(it) }
            ?: throw ApiException("no_comment", "Пустой ответ", 0)
        // Returns the new comment together with the comment count the server reports.
        Pair(user, r.commentsCount)
    }

    suspend fun reportPost(postHash: String, reason: String, note: String, commentHash: String?) =
        withContext(Dispatchers.IO) {
            val o = JSONObject().put("action", "report").put("post_hash", postHash)
                .put("reason", reason)
                .put("note", note.trim())
            // A non-blank comment hash turns the report of the post into a report of that comment.
            if (!commentHash.isNullOrBlank()) o.put("comment_hash", commentHash)
            ensureOk(postJson(o))
        }

    suspend fun repost(postHash: String, caption: String): FeedPostUi = withContext(Dispatchers.IO) {
        val o = JSONObject().put("action", "repost").put("post_hash", postHash)
        // A blank caption is left out entirely rather than sent as "".
        if (caption.isNotBlank()) o.put("caption", caption.trim())
        val r = FeedJsonParser.parseCreatePost(postJson(o))
        if (r.error != null || r.ok != true) {
            throw ApiException(
                r.error ?: "repost_failed",
                r.error ?: "Не удалось сделать репост",
                0,
            )
        }
        r.post?.let { FeedMappers.mapPost(it) }
            ?: throw ApiException("no_post", "Пустой ответ", 0)
    }

    /** Найти профиль пользователя или группу по @username. */
    suspend fun resolveProfileByUsername(username: String): ProfileByUsernameResult = withContext(Dispatchers.IO) {
        // An invalid handle is reported in the result without any request. This method returns
        // errors inside ProfileByUsernameResult instead of throwing them.
        val u = username.trim().removePrefix("@")
        if (!ChatMessageLinks.isMentionCandidate(u)) {
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = "invalid_username",
            )
        }
        val res = profileLookupApi.profileByUsername(u)
        val raw = res.body()?.string() ?: res.errorBody()?.string().orEmpty()
        if (!res.isSuccessful) {
            // The error code is taken from a JSON body, else it becomes "http_<status>", for
            // example "http_404".
            val err = runCatching { JSONObject(raw).optString("error") }.getOrElse { null }.orEmpty()
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = err.ifBlank { "http_${res.code()}" },
            )
        }
        // A 2xx body that is not a JSON object throws JSONException here instead of returning an
        // error result.
        val j = JSONObject(raw)
        // optBoolean gives false when "ok" is missing, so such a reply yields error "error".
        if (!j.optBoolean("ok")) {
            val err = j.optString("error").ifBlank { null } ?: "error"
            return@withContext ProfileByUsernameResult(userHash = null, isSelf = false, error = err)
        }
        // A group or channel reply has no user hash. Blank chat_hash and name become null.
        if (j.optString("kind") == "group") {
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = null,
                kind = "group",
                chatHash = j.optString("chat_hash").trim().ifBlank { null },
                groupName = j.optString("name").trim().ifBlank { null },
                isChannel = j.optBoolean("is_channel"),
            )
        }
        ProfileByUsernameResult(
            userHash = j.optString("user_hash").trim().ifBlank { null },
            isSelf = j.optBoolean("is_self"),
            error = null,
            kind = j.optString("kind", "user").ifBlank { "user" },
        )
    }

    companion object {
        /**
         * Used both as the requested limit and as the threshold for hasMore.
         */
        private const val PAGE_SIZE = 20
        private const val DEFAULT_AVATAR_COLOR = "#7c3aed"
        /**
         * The type of every postJson body.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** The error of a non-2xx reply: the body's "error" when it is JSON, else "http_<status>". */
        fun httpError(status: Int, raw: String): ApiException {
            // A body that is not JSON makes the parse fail, leaving an empty error. For example,
            // status 500 with body "oops" gives code "http_500", message "Ошибка сервера (500)"
            // and status 500, while status 403 with {"error":"banned"} gives "banned" as both code
            // and message and keeps status 403.
            val err = runCatching { JSONObject(raw.trim()).optString("error") }.getOrNull().orEmpty().trim()
            return ApiException(err.ifBlank { "http_$status" }, err.ifBlank { "Ошибка сервера ($status)" }, status)
        }
    }
}
