/*
 * Converts between a feed comment's snake_case JSON object and FeedCommentDto, in both directions,
 * using Moshi. The options table maps each JSON key to an index that fromJson switches on, and
 * each field is read through one of four delegate adapters built once from the Moshi instance.
 * While reading, a bit mask records which keys arrived. When all thirteen did, the primary
 * constructor is called directly; otherwise a reflective constructor that applies the class's
 * default values is looked up once and reused. toJson writes every property back under the same
 * keys, in the order of the options table.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedCommentDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FeedCommentDto>() {
    /**
     * The position of each name here is both the index selectName returns and the bit cleared in
     * mask0, so reordering the list means changing the when branches and the mask constants to
     * match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("comment_hash",
        "author_hash",
        "author_name",
        "author_is_moderator",
        "body",
        "created_at",
        "is_mine",
        "avatar_url",
        "avatar_color",
        "photo",
        "photo_url",
        "reply_to_comment_hash",
        "reply_to")

    /**
     * This non-null adapter is shared by all the required string fields; the last argument only
     * names the property in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "commentHash")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "authorIsModerator")

    /**
     * Every nullable string field shares this adapter, so an explicit JSON null is accepted and
     * stored as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "createdAt")

    private val nullableFeedCommentReplyDtoAdapter:
            JsonAdapter<FeedCommentReplyDto?> = moshi.adapter(FeedCommentReplyDto::class.java,
        emptySet(), "replyTo")

    @Volatile
    private var constructorRef: Constructor<FeedCommentDto>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("FeedCommentDto").append(')')
    }

    override fun fromJson(reader: JsonReader): FeedCommentDto {
        var commentHash: String? = null
        var authorHash: String? = null
        var authorName: String? = null
        // Starts at false rather than null because the reflective constructor takes a primitive
        // boolean and cannot receive null; if the key is missing, its mask bit stays set and the
        // class default replaces this placeholder, as it does for isMine.
        var authorIsModerator: Boolean? = false
        var body: String? = null
        var createdAt: String? = null
        var isMine: Boolean? = false
        var avatarUrl: String? = null
        var avatarColor: String? = null
        var photo: String? = null
        var photoUrl: String? = null
        var replyToCommentHash: String? = null
        var replyTo: FeedCommentReplyDto? = null
        // All 32 bits start set, and each recognized key clears its own bit (bit n for option n),
        // so a bit still set at the end means that key never appeared. A repeated key overwrites
        // the earlier value and clears the same bit again.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options are skipped together with their values of any shape, so
                    // extra fields from the server are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required string fails here with an error naming both the
                    // property and the JSON key, instead of reaching the constructor.
                    commentHash = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("commentHash", "comment_hash",
                                    reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    authorHash = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("authorHash", "author_hash", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    authorName = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("authorName", "author_name", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    authorIsModerator = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("authorIsModerator",
                                    "author_is_moderator", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    body = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("body", "body", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    // An explicit null still clears the bit, so the property becomes null rather
                    // than taking its declared default.
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    isMine = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("isMine", "is_mine", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    avatarUrl = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("avatarUrl", "avatar_url", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    avatarColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    photo = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    photoUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    replyToCommentHash = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    replyTo = nullableFeedCommentReplyDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xffffe000.toInt()) {
            // Every required value was null-checked when it was read, so the !! assertions cannot
            // fail on this branch.
            FeedCommentDto(
                commentHash = commentHash!!,
                authorHash = authorHash!!,
                authorName = authorName!!,
                authorIsModerator = authorIsModerator!!,
                body = body!!,
                createdAt = createdAt,
                isMine = isMine!!,
                avatarUrl = avatarUrl!!,
                avatarColor = avatarColor,
                photo = photo,
                photoUrl = photoUrl,
                replyToCommentHash = replyToCommentHash,
                replyTo = replyTo
            )
        } else {
            // Synthetic defaults constructor: declared params + mask + DefaultConstructorMarker
            val localConstructor = this.constructorRef.let {
                // The parameter list mirrors the declared properties, followed by the int mask and
                // the default-constructor marker. Any change to FeedCommentDto's constructor
                // signature must be mirrored here, or getDeclaredConstructor throws
                // NoSuchMethodException.
                it ?: FeedCommentDto::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    FeedCommentReplyDto::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            }
            // Arguments whose mask bit is still set are replaced by the class's defaults. The
            // trailing null fills the marker slot, which only makes the signature distinct.
            localConstructor.newInstance(
                commentHash,
                authorHash,
                authorName,
                authorIsModerator,
                body,
                createdAt,
                isMine,
                avatarUrl,
                avatarColor,
                photo,
                photoUrl,
                replyToCommentHash,
                replyTo,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FeedCommentDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all thirteen keys in the same order as options. Null nullable fields go through
        // the nullable adapter, and whether they appear as null or are omitted follows the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("comment_hash")
        stringAdapter.toJson(writer, value_.commentHash)
        writer.name("author_hash")
        stringAdapter.toJson(writer, value_.authorHash)
        writer.name("author_name")
        stringAdapter.toJson(writer, value_.authorName)
        writer.name("author_is_moderator")
        booleanAdapter.toJson(writer, value_.authorIsModerator)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("is_mine")
        booleanAdapter.toJson(writer, value_.isMine)
        writer.name("avatar_url")
        stringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("avatar_color")
        nullableStringAdapter.toJson(writer, value_.avatarColor)
        writer.name("photo")
        nullableStringAdapter.toJson(writer, value_.photo)
        writer.name("photo_url")
        nullableStringAdapter.toJson(writer, value_.photoUrl)
        writer.name("reply_to_comment_hash")
        nullableStringAdapter.toJson(writer, value_.replyToCommentHash)
        writer.name("reply_to")
        nullableFeedCommentReplyDtoAdapter.toJson(writer, value_.replyTo)
        writer.endObject()
    }
}
