/*
 * Reads and writes FeedCommentsResponse as a JSON object with the keys comments and error. List
 * items go to the adapter Moshi supplies for FeedCommentDto. fromJson records in a bit mask which
 * keys appeared. With both keys present it calls the constructor directly. Otherwise it uses the
 * cached constructor that takes the mask, so absent fields take their declared null defaults.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedCommentsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedCommentsResponse>() {
    /**
     * Indexes 0 and 1 are the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("comments", "error")

    private val nullableListOfFeedCommentDtoAdapter: JsonAdapter<List<FeedCommentDto>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, FeedCommentDto::class.java),
            emptySet(),
            "comments",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "error",
        )

    /**
     * Filled on the first fromJson call that finds a key missing, then reused.
     */
    @Volatile
    private var constructorRef: Constructor<FeedCommentsResponse>? = null

    /**
     * 42 is the exact length of the label returned.
     */
    override fun toString(): String =
        buildString(42) {
            append("GeneratedJsonAdapter(").append("FeedCommentsResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): FeedCommentsResponse {
        var comments: List<FeedCommentDto>? = null
        var error: String? = null
        // Bit 1 clears when comments is read and bit 2 when error is read.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    comments = nullableListOfFeedCommentDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                -1 -> {
                    // Unrecognised keys are skipped whole, so extra fields in the body do not stop
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc means both low bits were cleared; a key sent as JSON null still counts as
        // present and is stored as null.
        return if (mask0 == 0xfffffffc.toInt()) {
            FeedCommentsResponse(
                comments = comments,
                error = error,
            )
        } else {
            // Example: a body with only error leaves mask as 0xfffffffd, so bit 1 stays set and
            // comments gets its default null.
            val localConstructor: Constructor<FeedCommentsResponse> =
                this.constructorRef ?:
                    FeedCommentsResponse::class.java.getDeclaredConstructor(
                        List::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // Arguments follow the lookup order: the fields, then the mask, then null for the
            // marker.
            localConstructor.newInstance(
                comments,
                error,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: FeedCommentsResponse?,
    ) {
        // Null input throws; callers that need null output must use nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are written every time, in this order, whatever their values.
        writer.beginObject()
        writer.name("comments")
        nullableListOfFeedCommentDtoAdapter.toJson(writer, value_.comments)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
