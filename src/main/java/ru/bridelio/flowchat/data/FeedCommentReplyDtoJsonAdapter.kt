/*
 * Converts FeedCommentReplyDto to and from a JSON object with snake_case keys, and skips any keys
 * it does not know. fromJson reads each field into a local and records in a bit mask which keys
 * appeared. When all four keys appeared it calls the constructor directly. Otherwise it calls,
 * through reflection, the constructor that takes the mask, so missing fields get the class's own
 * defaults. toJson writes every field in a fixed order, and one string adapter serves all three
 * string fields.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedCommentReplyDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedCommentReplyDto>() {
    /**
     * Indexes 0 to 3 here are the branch numbers in fromJson's when, so their order must match.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "comment_hash",
            "author_name",
            "body",
            "author_is_moderator",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "commentHash",
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.javaPrimitiveType,
            emptySet(),
            "authorIsModerator",
        )

    /**
     * Set the first time fromJson finds a key missing, then reused; concurrent first calls may
     * each do the lookup, and the last stored value stays.
     */
    @Volatile
    private var constructorRef: Constructor<FeedCommentReplyDto>? = null

    /**
     * A capacity of 41 is the exact length of the label returned.
     */
    override fun toString(): String =
        buildString(41) {
            append("GeneratedJsonAdapter(").append("FeedCommentReplyDto").append(')')
        }

    override fun fromJson(reader: JsonReader): FeedCommentReplyDto {
        var commentHash: String? = null
        var authorName: String? = null
        var body: String? = null
        // Starts as false rather than null, and a JSON null throws below, so the later !! cannot
        // fail; when the key is absent, the mask makes the constructor ignore this false.
        var authorIsModerator: Boolean? = false
        // Starts with every bit set; each key found clears its own bit (1, 2, 4, 8), and a
        // repeated key just overwrites the value.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    commentHash = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    authorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    body = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    // A JSON null here throws a JsonDataException that names both the property and
                    // the JSON key.
                    authorIsModerator =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "authorIsModerator",
                                "author_is_moderator",
                                reader,
                            )
                    mask0 = mask0 and 8.inv()
                }

                -1 -> {
                    // An unknown key is consumed name first, then value, so the reader is left on
                    // the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means the low four bits were all cleared, so every key was present.
        return if (mask0 == 0xfffffff0.toInt()) {
            FeedCommentReplyDto(
                commentHash = commentHash,
                authorName = authorName,
                body = body,
                authorIsModerator = authorIsModerator!!,
            )
        } else {
            // Example: if only comment_hash and body are present, mask ends as 0xfffffffa; bits 2
            // and 8 stay set, so authorName and authorIsModerator take the class's defaults.
            val localConstructor: Constructor<FeedCommentReplyDto> =
                this.constructorRef ?:
                    FeedCommentReplyDto::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Boolean::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // The final null fills the DefaultConstructorMarker slot.
            localConstructor.newInstance(
                commentHash,
                authorName,
                body,
                authorIsModerator,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: FeedCommentReplyDto?,
    ) {
        // A null value is rejected rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("comment_hash")
        nullableStringAdapter.toJson(writer, value_.commentHash)
        writer.name("author_name")
        nullableStringAdapter.toJson(writer, value_.authorName)
        writer.name("body")
        nullableStringAdapter.toJson(writer, value_.body)
        writer.name("author_is_moderator")
        booleanAdapter.toJson(writer, value_.authorIsModerator)
        writer.endObject()
    }
}
