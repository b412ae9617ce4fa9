/*
 * Reads and writes the JSON reply to posting a comment as FeedCommentPostResponse using Moshi,
 * handing the nested comment object to the FeedCommentDto adapter obtained from Moshi. fromJson
 * marks each of the four known keys in a bit mask. It then calls the direct constructor when all
 * four keys arrived, and otherwise a cached reflective constructor that fills the rest from the
 * declared defaults.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedCommentPostResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<FeedCommentPostResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "comment",
        "comments_count", "error")

    /**
     * Uses the boxed Boolean type, so an explicit JSON null or a missing key leaves ok as null
     * rather than false.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "ok")

    private val nullableFeedCommentDtoAdapter: JsonAdapter<FeedCommentDto?> =
        moshi.adapter(FeedCommentDto::class.java, emptySet(), "comment")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "commentsCount")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "error")

    @Volatile
    private var constructorRef:
            Constructor<FeedCommentPostResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("FeedCommentPostResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): FeedCommentPostResponse {
        var ok: Boolean? = null
        var comment: FeedCommentDto? = null
        // The placeholder is 0 because the reflective constructor's int slot cannot take null; if
        // the key is absent, bit 2 stays set and the declared default replaces it.
        var commentsCount: Int? = 0
        var error: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    comment = nullableFeedCommentDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // A JSON null for comments_count is an error, even though leaving the key out
                    // is allowed.
                    commentsCount = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("commentsCount", "comments_count", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xfffffff0.toInt()) {
            FeedCommentPostResponse(
                ok = ok,
                comment = comment,
                commentsCount = commentsCount!!,
                error = error
            )
        } else {
            // Synthetic defaults constructor: declared params + mask + DefaultConstructorMarker
            val localConstructor: Constructor<FeedCommentPostResponse> =
                this.constructorRef.let {
                    // The result is cached after the first lookup. The first Int slot is
                    // commentsCount and the second is the mask, so their order must match the
                    // newInstance arguments below.
                    it ?: FeedCommentPostResponse::class.java.getDeclaredConstructor(
                        Boolean::class.javaObjectType,
                        FeedCommentDto::class.java,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { result -> constructorRef = result }
                }
            // The mask tells the constructor which arguments to ignore, and the final null fills
            // the marker parameter.
            localConstructor.newInstance(
                ok,
                comment,
                commentsCount,
                error,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FeedCommentPostResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Always writes the four keys in this order. comment is serialized by the nested adapter,
        // and a null ok, comment or error follows the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("comment")
        nullableFeedCommentDtoAdapter.toJson(writer, value_.comment)
        writer.name("comments_count")
        intAdapter.toJson(writer, value_.commentsCount)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
