/*
 * Converts FeedPollDto to and from a JSON object with seven keys such as total_votes and
 * quiz_mode. fromJson reads each key through a delegate adapter for its type and clears one mask
 * bit per key seen. When every key is present it calls the primary constructor. Otherwise it calls
 * a cached defaulting constructor, so absent properties take their declared defaults. toJson
 * writes all seven keys in a fixed order through the same delegates.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedPollDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FeedPollDto>() {
    /**
     * Key order matters: a name's index here is both its branch in fromJson and the mask bit it
     * clears, e.g. quiz_mode is index 6 and bit 0x40.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("question", "options", "total_votes",
        "my_option_id", "my_option_ids", "allow_multiple", "quiz_mode")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "question")

    private val nullableListOfFeedPollOptionDtoAdapter: JsonAdapter<List<FeedPollOptionDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, FeedPollOptionDto::class.java),
        emptySet(), "options")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "totalVotes")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "myOptionId")

    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
        emptySet(), "myOptionIds")

    /**
     * Shared by allow_multiple and quiz_mode, and neither accepts a JSON null.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "allowMultiple")

    /**
     * Defaulting constructor, looked up the first time a key is missing and then reused.
     */
    @Volatile
    private var constructorRef: Constructor<FeedPollDto>? = null

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("FeedPollDto").append(')')
        }

    override fun fromJson(reader: JsonReader): FeedPollDto {
        var question: String? = null
        var options: List<FeedPollOptionDto>? = null
        var totalVotes: Int? = 0
        var myOptionId: Int? = null
        var myOptionIds: List<Int>? = null
        var allowMultiple: Boolean? = false
        var quizMode: Boolean? = false
        // Every bit starts set, and bit i is cleared once the key at options index i is read, so a
        // set bit marks a key missing from the JSON.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown names select -1 and are consumed with their value, so extra keys are
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for question, total_votes, allow_multiple or quiz_mode throws a
                    // JsonDataException naming both the property and the key.
                    question = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("question",
                        "question", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    // An explicit null still clears the bit, so the object gets null rather than
                    // the declared default.
                    options = nullableListOfFeedPollOptionDtoAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    totalVotes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalVotes",
                        "total_votes", reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    myOptionId = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    myOptionIds = nullableListOfIntAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    allowMultiple = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "allowMultiple", "allow_multiple", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    quizMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quizMode",
                        "quiz_mode", reader)
                    mask = mask and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // Reading all seven keys clears bits 0x1 through 0x40, leaving -1 and 0x7f.inv(), which is
        // 0xffffff80. Each !! below holds because those bits are cleared only after a non-null
        // read.
        if (mask == 0xffffff80.toInt()) {
            return FeedPollDto(
                question = question!!,
                options = options,
                totalVotes = totalVotes!!,
                myOptionId = myOptionId,
                myOptionIds = myOptionIds,
                allowMultiple = allowMultiple!!,
                quizMode = quizMode!!,
            )
        }

        // Reached when any key was missing. For example, JSON with only question and total_votes
        // leaves mask 0xfffffffa, so the other five properties come from the constructor's
        // defaults.
        val localConstructor: Constructor<FeedPollDto> = constructorRef
        ?: FeedPollDto::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, Int::class.javaPrimitiveType, Int::class.javaObjectType,
            List::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it
                }
        // The mask tells the defaulting constructor which parameters to replace with their
        // defaults, and the final null fills its DefaultConstructorMarker slot.
        return localConstructor.newInstance(
            question,
            options,
            totalVotes,
            myOptionId,
            myOptionIds,
            allowMultiple,
            quizMode,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: FeedPollDto?): Unit {
        if (value_ == null) {
            // A top-level null is rejected, so callers who need null output must wrap this adapter
            // with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written in options order, and null-valued keys appear in the output only if
        // the writer has serializeNulls enabled.
        writer.name("question")
        stringAdapter.toJson(writer, value_.question)
        writer.name("options")
        nullableListOfFeedPollOptionDtoAdapter.toJson(writer, value_.options)
        writer.name("total_votes")
        intAdapter.toJson(writer, value_.totalVotes)
        writer.name("my_option_id")
        nullableIntAdapter.toJson(writer, value_.myOptionId)
        writer.name("my_option_ids")
        nullableListOfIntAdapter.toJson(writer, value_.myOptionIds)
        writer.name("allow_multiple")
        booleanAdapter.toJson(writer, value_.allowMultiple)
        writer.name("quiz_mode")
        booleanAdapter.toJson(writer, value_.quizMode)
        writer.endObject()
    }
}
