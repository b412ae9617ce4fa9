/*
 * Converts FeedPostDto to and from JSON objects with snake_case keys, using Moshi's streaming
 * reader and writer. Reading walks the object once and matches each key against a fixed option
 * table. It decodes each value with one of a few shared per-type adapters and clears one bit of a
 * 32-bit mask for each key it sees. When all 23 keys arrived it calls the primary constructor
 * directly; otherwise it calls, by reflection, Kotlin's constructor that accepts a default mask,
 * so properties whose keys were absent take their declared defaults. Writing emits all 23 keys in
 * the same fixed order, and the reflective constructor is looked up once and cached in a field
 * shared across calls.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** [GeneratedJsonAdapter] для [FeedPostDto]. */
internal class FeedPostDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedPostDto>() {

    /**
     * The position of each name here is what selectName returns, and fromJson uses that same index
     * both as its when branch and as the bit it clears (index i clears bit 1 shl i). A new key
     * must therefore be added consistently here, in the when, in the constructor lookup and in
     * toJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "post_hash",
        "author_hash",
        "author_name",
        "author_is_moderator",
        "body",
        "body_is_dve",
        "created_at",
        "avatar_color",
        "avatar_url",
        "photos",
        "likes_count",
        "comments_count",
        "views_count",
        "is_mine",
        "liked",
        "can_edit",
        "edited",
        "music",
        "music_saved",
        "bookmarked",
        "poll",
        "is_pinned",
        "collection_id",
    )

    /**
     * One instance serves the four non-null String properties; a null result from it is turned
     * into an error in fromJson, not here.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "postHash")

    /**
     * Primitive boolean adapter shared by all nine Boolean properties.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "authorIsModerator")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "body")

    /**
     * Built from the parameterized type List<String>, so each element is decoded as a String.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "photos",
        )

    /**
     * Primitive int adapter shared by the three counters; collectionId uses the boxed adapter
     * below instead, because only a boxed Integer can carry null.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "likesCount")

    private val nullableFeedMusicDtoAdapter: JsonAdapter<FeedMusicDto?> =
        moshi.adapter(FeedMusicDto::class.java, emptySet(), "music")

    private val nullableFeedPollDtoAdapter: JsonAdapter<FeedPollDto?> =
        moshi.adapter(FeedPollDto::class.java, emptySet(), "poll")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "collectionId")

    @Volatile
    private var constructorRef: Constructor<FeedPostDto>? = null

    override fun fromJson(reader: JsonReader): FeedPostDto {
        // The non-null Boolean and Int locals start at false and 0 rather than null because the
        // reflective call passes them into primitive parameters, where null cannot be unboxed.
        // When a key is absent its mask bit stays set, and the constructor uses the declared
        // default instead of this placeholder.
        var postHash: String? = null
        var authorHash: String? = null
        var authorName: String? = null
        var authorIsModerator: Boolean? = false
        var body: String? = null
        var bodyIsDve: Boolean? = false
        var createdAt: String? = null
        var avatarColor: String? = null
        var avatarUrl: String? = null
        var photos: List<String>? = null
        var likesCount: Int? = 0
        var commentsCount: Int? = 0
        var viewsCount: Int? = 0
        var isMine: Boolean? = false
        var liked: Boolean? = false
        var canEdit: Boolean? = false
        var edited: Boolean? = false
        var music: FeedMusicDto? = null
        var musicSaved: Boolean? = false
        var bookmarked: Boolean? = false
        var poll: FeedPollDto? = null
        var isPinned: Boolean? = false
        var collectionId: Int? = null
        // Starts with all 32 bits set; bits 0 to 22 are cleared as the matching keys are read, and
        // bits 23 to 31 are never touched.
        var mask0 = -1
        // Throws if the next token is not the start of an object.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returned -1 for a key not in options; skipping both the name and
                    // its value ignores that key and lets the loop go on.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required property fails here with an exception naming both
                    // the property and the JSON key. A repeated key simply overwrites the earlier
                    // value, and clearing an already cleared bit changes nothing.
                    postHash = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("postHash", "post_hash", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    authorHash = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("authorHash", "author_hash", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    authorName = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("authorName", "author_name", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    authorIsModerator = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("authorIsModerator", "author_is_moderator", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // Nullable properties accept JSON null and still clear their bit, so an
                    // explicit null replaces the declared default, while an absent key keeps that
                    // default.
                    body = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    bodyIsDve = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("bodyIsDve", "body_is_dve", reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    avatarColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    // Unlike body, created_at and avatar_color, avatar_url is read with the
                    // non-null adapter, so null is rejected.
                    avatarUrl = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("avatarUrl", "avatar_url", reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    photos = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    likesCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("likesCount", "likes_count", reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    commentsCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("commentsCount", "comments_count", reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    viewsCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("viewsCount", "views_count", reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    isMine = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isMine", "is_mine", reader)
                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    liked = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("liked", "liked", reader)
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    canEdit = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("canEdit", "can_edit", reader)
                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    edited = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("edited", "edited", reader)
                    mask0 = mask0 and 65536.inv()
                }
                17 -> {
                    music = nullableFeedMusicDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 131072.inv()
                }
                18 -> {
                    musicSaved = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("musicSaved", "music_saved", reader)
                    mask0 = mask0 and 262144.inv()
                }
                19 -> {
                    bookmarked = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("bookmarked", "bookmarked", reader)
                    mask0 = mask0 and 524288.inv()
                }
                20 -> {
                    poll = nullableFeedPollDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 1048576.inv()
                }
                21 -> {
                    isPinned = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isPinned", "is_pinned", reader)
                    mask0 = mask0 and 2097152.inv()
                }
                22 -> {
                    collectionId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 4194304.inv()
                }
            }
        }
        reader.endObject()
        // If every key 0 to 22 was present, mask0 is -1 with its low 23 bits cleared, which is
        // 0xff800000. Every non-null local has then been assigned, so the !! assertions hold and
        // the plain constructor runs. Example: an object missing only is_pinned leaves bit 21
        // (2097152) set, giving 0xffa00000, and takes the reflective branch.
        if (mask0 == 0xff800000.toInt()) {
            return FeedPostDto(
                postHash = postHash!!,
                authorHash = authorHash!!,
                authorName = authorName!!,
                authorIsModerator = authorIsModerator!!,
                body = body,
                bodyIsDve = bodyIsDve!!,
                createdAt = createdAt,
                avatarColor = avatarColor,
                avatarUrl = avatarUrl!!,
                photos = photos,
                likesCount = likesCount!!,
                commentsCount = commentsCount!!,
                viewsCount = viewsCount!!,
                isMine = isMine!!,
                liked = liked!!,
                canEdit = canEdit!!,
                edited = edited!!,
                music = music,
                musicSaved = musicSaved!!,
                bookmarked = bookmarked!!,
                poll = poll,
                isPinned = isPinned!!,
                collectionId = collectionId,
            )
        } else {
            // The parameter list must mirror FeedPostDto's primary constructor in order, followed
            // by an Int for the default mask and Kotlin's default-constructor marker. Any mismatch
            // makes getDeclaredConstructor throw NoSuchMethodException.
            val localConstructor: Constructor<FeedPostDto> = this.constructorRef
                ?: FeedPostDto::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType!!,
                    String::class.java,
                    Boolean::class.javaPrimitiveType!!,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    FeedMusicDto::class.java,
                    Boolean::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    FeedPollDto::class.java,
                    Boolean::class.javaPrimitiveType!!,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType!!,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // mask0 is passed as the default mask: each bit among 0 to 22 that is still set tells
            // the constructor to ignore the argument in that slot and use the declared default.
            // The trailing null fills the marker parameter. Example: an object with only
            // post_hash, author_hash, author_name and avatar_url gives mask0 0xfffffef8, flagging
            // the other 19 slots for their defaults.
            val result: FeedPostDto = localConstructor.newInstance(
                postHash,
                authorHash,
                authorName,
                authorIsModerator,
                body,
                bodyIsDve,
                createdAt,
                avatarColor,
                avatarUrl,
                photos,
                likesCount,
                commentsCount,
                viewsCount,
                isMine,
                liked,
                canEdit,
                edited,
                music,
                musicSaved,
                bookmarked,
                poll,
                isPinned,
                collectionId,
                mask0,
                null,
            )
            return result
        }
    }

    override fun toJson(writer: JsonWriter, value: FeedPostDto?) {
        // The adapter is non-null, so a null value is rejected here; callers that need nullable
        // values wrap it with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, in the same order as options. For a nullable property holding
        // null, the adapter writes a JSON null, which the writer emits or drops according to its
        // serializeNulls setting.
        writer.beginObject()
        writer.name("post_hash")
        stringAdapter.toJson(writer, value.postHash)
        writer.name("author_hash")
        stringAdapter.toJson(writer, value.authorHash)
        writer.name("author_name")
        stringAdapter.toJson(writer, value.authorName)
        writer.name("author_is_moderator")
        booleanAdapter.toJson(writer, value.authorIsModerator)
        writer.name("body")
        nullableStringAdapter.toJson(writer, value.body)
        writer.name("body_is_dve")
        booleanAdapter.toJson(writer, value.bodyIsDve)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value.createdAt)
        writer.name("avatar_color")
        nullableStringAdapter.toJson(writer, value.avatarColor)
        writer.name("avatar_url")
        stringAdapter.toJson(writer, value.avatarUrl)
        writer.name("photos")
        nullableListOfStringAdapter.toJson(writer, value.photos)
        writer.name("likes_count")
        intAdapter.toJson(writer, value.likesCount)
        writer.name("comments_count")
        intAdapter.toJson(writer, value.commentsCount)
        writer.name("views_count")
        intAdapter.toJson(writer, value.viewsCount)
        writer.name("is_mine")
        booleanAdapter.toJson(writer, value.isMine)
        writer.name("liked")
        booleanAdapter.toJson(writer, value.liked)
        writer.name("can_edit")
        booleanAdapter.toJson(writer, value.canEdit)
        writer.name("edited")
        booleanAdapter.toJson(writer, value.edited)
        writer.name("music")
        nullableFeedMusicDtoAdapter.toJson(writer, value.music)
        writer.name("music_saved")
        booleanAdapter.toJson(writer, value.musicSaved)
        writer.name("bookmarked")
        booleanAdapter.toJson(writer, value.bookmarked)
        writer.name("poll")
        nullableFeedPollDtoAdapter.toJson(writer, value.poll)
        writer.name("is_pinned")
        booleanAdapter.toJson(writer, value.isPinned)
        writer.name("collection_id")
        nullableIntAdapter.toJson(writer, value.collectionId)
        writer.endObject()
    }

    /**
     * The capacity of 33 equals the finished string's length: 21 characters for the prefix, 11 for
     * the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String =
        buildString(33) {
            append("GeneratedJsonAdapter(").append("FeedPostDto").append(')')
        }
}
