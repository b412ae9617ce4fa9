/*
 * Reads and writes FeedPollOptionDto as a JSON object with the keys id, text, votes and
 * is_correct. fromJson records each key it reads in a four-bit mask. When all four keys are
 * present it builds the object directly. Otherwise it uses a cached defaulting constructor, so
 * missing properties keep their declared defaults of 0, empty text and null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedPollOptionDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FeedPollOptionDto>() {
    /**
     * Index order sets the bits: id 0x1, text 0x2, votes 0x4 and is_correct 0x8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "text", "votes", "is_correct")

    /**
     * Serves both id and votes.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "text")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "isCorrect")

    @Volatile
    private var constructorRef: Constructor<FeedPollOptionDto>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("FeedPollOptionDto").append(')')
        }

    override fun fromJson(reader: JsonReader): FeedPollOptionDto {
        var id: Int? = 0
        var text: String? = null
        var votes: Int? = 0
        var isCorrect: Boolean? = null
        // All bits start set, and each key read clears its own bit.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A JSON null for id, text or votes throws a JsonDataException, while
                    // is_correct accepts null.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
                        reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    votes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("votes", "votes",
                        reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    isCorrect = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 is -1 with the four low bits cleared, meaning every key was read.
        if (mask == 0xfffffff0.toInt()) {
            return FeedPollOptionDto(
                id = id!!,
                text = text!!,
                votes = votes!!,
                isCorrect = isCorrect,
            )
        }

        // For example, JSON {"id":3,"text":"A"} leaves mask 0xfffffffc, so votes becomes 0 and
        // isCorrect becomes null through the defaulting constructor.
        val localConstructor: Constructor<FeedPollOptionDto> = constructorRef
        ?: FeedPollOptionDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            String::class.java, Int::class.javaPrimitiveType, Boolean::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it
                }
        // Passes the mask and a null marker after the four values. A missing text arrives as null,
        // and its set bit makes the constructor substitute the empty-string default.
        return localConstructor.newInstance(
            id,
            text,
            votes,
            isCorrect,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: FeedPollOptionDto?): Unit {
        if (value_ == null) {
            // Null input is rejected here, so wrap the adapter with nullSafe() to write nullable
            // values.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All four keys are written every time, and a null isCorrect is dropped by the writer
        // unless serializeNulls is enabled.
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("votes")
        intAdapter.toJson(writer, value_.votes)
        writer.name("is_correct")
        nullableBooleanAdapter.toJson(writer, value_.isCorrect)
        writer.endObject()
    }
}
