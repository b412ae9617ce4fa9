/*
 * Turns a raw HTTP response body into the typed response object its caller expects. Every public
 * method runs the same steps: trim the text, reject a blank body, pass the trimmed text to
 * FeedDveTransport.decodeFeedResponseBody, then read the decoded text with the Moshi adapter for
 * its target class from the shared FlowChatHttp.moshi. The object keeps no state of its own, so
 * its methods can be called in any order. Failures show up as ApiException with the code
 * "empty_body" or "parse_error", while exceptions thrown by the decoder or by Moshi pass through
 * unchanged.
 */
package ru.bridelio.flowchat.data

object FeedJsonParser {
    private inline fun <reified T : Any> parse(body: String): T {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(T::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a feed page. A body of "  \n" trims to "" and throws empty_body before the decoder
     * runs, so decodeFeedResponseBody never receives an empty string.
     */
    fun parseFeedList(body: String): FeedListResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedListResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses an author profile. The decoder gets the trimmed text, so whitespace around the
     * payload never reaches it, while whitespace inside the payload is kept.
     */
    fun parseAuthorProfile(body: String): AuthorProfileResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(AuthorProfileResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a like-toggle result. Moshi returns null when the decoded text is the JSON literal
     * null, and the elvis operator turns that into parse_error, so callers never get a null
     * result.
     */
    fun parseLikeToggle(body: String): FeedLikeToggleResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedLikeToggleResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a comment list. On malformed JSON Moshi throws its own exception, which is not
     * wrapped into ApiException here, so callers must handle both kinds.
     */
    fun parseComments(body: String): FeedCommentsResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedCommentsResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the reply to posting a comment. The result type is fixed by the adapter class named
     * here, so each response shape needs its own method.
     */
    fun parseCommentPost(body: String): FeedCommentPostResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedCommentPostResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the reply to creating a post. Only the body text is examined, so any checks on the
     * HTTP status are left to the caller.
     */
    fun parseCreatePost(body: String): FeedCreatePostResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedCreatePostResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses an error payload from a feed action. It still throws empty_body on a blank body, so
     * code that turns a failed response into this object must expect that exception as well.
     */
    fun parseActionError(body: String): FeedActionErrorResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedActionErrorResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the photo-upload reply. The adapter is looked up on each call, and Moshi caches
     * adapters by type, so repeated calls reuse the same adapter.
     */
    fun parseUploadPhoto(body: String): FeedUploadPhotoResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedUploadPhotoResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the music-upload reply using the same empty check, decode step and null mapping as
     * the other methods.
     */
    fun parseUploadMusic(body: String): FeedUploadMusicResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedUploadMusicResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses post analytics. The decoded text is handed straight to Moshi with no further cleanup
     * after the decode step.
     */
    fun parsePostAnalytics(body: String): FeedPostAnalyticsResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedPostAnalyticsResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the result of saving music. Blank input and a JSON null both end in ApiException,
     * each with its own code.
     */
    fun parseMusicSave(body: String): FeedMusicSaveResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedMusicSaveResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a bookmark-toggle result. The input is trimmed before it is checked, so a body of
     * only line breaks counts as empty.
     */
    fun parseBookmarkToggle(body: String): FeedBookmarkToggleResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedBookmarkToggleResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the bookmark list. Both failure cases pass 0 as the final ApiException argument,
     * whatever the response was.
     */
    fun parseBookmarks(body: String): FeedBookmarksResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedBookmarksResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a poll-vote result. Decoding always comes before Moshi, so Moshi only ever sees the
     * output of decodeFeedResponseBody.
     */
    fun parsePollVote(body: String): FeedPollVoteResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedPollVoteResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses saved music into SavedMusicResponse by the same decode-then-Moshi path.
     */
    fun parseSavedMusic(body: String): SavedMusicResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(SavedMusicResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses the reply to a profile update. The error messages are fixed Russian text and do not
     * include the body that failed.
     */
    fun parseUpdateProfile(body: String): UpdateProfileResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(UpdateProfileResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses notifications. Failures raised inside the decoder are not caught, so they reach the
     * caller as they were thrown.
     */
    fun parseNotifications(body: String): FeedNotificationsResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedNotificationsResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses a follow-toggle result. A body that decodes to JSON null ends in parse_error, never
     * in a default object.
     */
    fun parseFollowToggle(body: String): FeedFollowToggleResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedFollowToggleResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses discover results with the shared pipeline and returns the adapter's non-null value.
     */
    fun parseDiscover(body: String): DiscoverResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(DiscoverResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }

    /**
     * Parses author analytics, the last of these parsers. Like the rest, it keeps no per-call
     * state beyond its local values.
     */
    fun parseAuthorAnalytics(body: String): FeedAuthorAnalyticsResponse {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw ApiException("empty_body", "Пустой ответ сервера", 0)
        val plain = FeedDveTransport.decodeFeedResponseBody(trimmed)
        return FlowChatHttp.moshi.adapter(FeedAuthorAnalyticsResponse::class.java).fromJson(plain)
            ?: throw ApiException("parse_error", "Не удалось разобрать ответ", 0)
    }
}
