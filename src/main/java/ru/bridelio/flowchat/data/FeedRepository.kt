package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class FeedRepository {
    private suspend fun searchPostsRaw(q: String): Response<ResponseBody> =
        feedApi.searchPosts(q)
    suspend fun postComment(
        postHash: String,
        body: String,
        replyToCommentHash: String?,
        photoUri: Uri?,
        context: Context,
    ): Pair<FeedCommentUi, Int> = withContext(Dispatchers.IO) {
        val o = JSONObject().put("action", "comment").put("post_hash", postHash).put("body", body.trim())
        // A blank reply hash sends a top-level comment.
        if (!replyToCommentHash.isNullOrBlank()) {
            o.put("reply_to_comment_hash", replyToCommentHash)
        }
        if (photoUri != null) {
            val photo = mediaUpload.uploadPhoto(context, photoUri).trim()
            // A blank upload result is rejected so the comment is never sent without the photo the
            // user attached.
            if (photo.isEmpty()) {
                throw ApiException("photo_upload", "Не удалось загрузить фото", 0)
            }
            o.put("photo", photo)
        }
        // Checked after the upload, so a photo-only comment is allowed. A blank body with no photo
        // fails here before any request is sent.
        if (body.trim().isEmpty() && !o.has("photo")) {
            throw ApiException("empty_comment", "Пустой комментарий", 0)
        }
        val r = FeedJsonParser.parseCommentPost(postJson(o))
        // A null ok counts as failure, and so does an error even when ok is true.
        if (r.error != null || r.ok != true) {
            throw ApiException(
                r.error ?: "comment_failed",
                r.error ?: "Не удалось отправить комментарий",
                0,
            )
        }
        val user = r.comment?.let { mapComment(it) }
            ?: throw ApiException("no_comment", "Пустой ответ", 0)
        Pair(user, r.commentsCount)
    }

    suspend fun reportPost(postHash: String, reason: String, note: String, commentHash: String?) =
        withContext(Dispatchers.IO) {
            val o = JSONObject().put("action", "report").put("post_hash", postHash)
                .put("reason", reason)
                .put("note", note.trim())
            if (!commentHash.isNullOrBlank()) o.put("comment_hash", commentHash)
            ensureOk(postJson(o))
        }

    suspend fun repost(postHash: String, caption: String): FeedPostUi = withContext(Dispatchers.IO) {
        val o = JSONObject().put("action", "repost").put("post_hash", postHash)
        // A blank caption leaves the key out rather than sending an empty string.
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
        // "@alice" and "alice" look up the same name. Invalid input returns before any network
        // call.
        val u = username.trim().removePrefix("@")
        if (!ChatMessageLinks.isMentionCandidate(u)) {
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = "invalid_username",
            )
        }
        val res = profileLookupApi.profileByUsername(u)
        val raw = res.body()?.string().orEmpty()
        if (!res.isSuccessful) {
            // The error body may not be JSON. Then the result falls back to the status, for
            // example "http_404".
            val err = runCatching { JSONObject(raw).optString("error") }.getOrElse { null }.orEmpty()
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = err.ifBlank { "http_${res.code()}" },
            )
        }
        val j = JSONObject(raw)
        if (!j.optBoolean("ok")) {
            val err = j.optString("error").ifBlank { null } ?: "error"
            return@withContext ProfileByUsernameResult(userHash = null, isSelf = false, error = err)
        }
        // Group results carry no user hash; callers use chatHash instead.
        if (j.optString("kind") == "group") {
            return@withContext ProfileByUsernameResult(
                userHash = null,
                isSelf = false,
                error = null,
                kind = "group",
                chatHash = j.optString("chat_hash").trim().ifBlank { null },
                name = j.optString("name").trim().ifBlank { null },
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
}
