/*
 * Converts FeedMusicSaveResponse to and from a JSON object with keys ok, music_saved and error,
 * passing each value to a Moshi adapter for its type; reading skips unknown keys and writing emits
 * all three.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeedMusicSaveResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedMusicSaveResponse>() {
    /**
     * The index order here (0 ok, 1 music_saved, 2 error) must match the branches of the when in
     * fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "music_saved", "error")

    /**
     * Boxed type, so a JSON null for ok is read as null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "musicSaved")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    override fun toString(): String = "GeneratedJsonAdapter(FeedMusicSaveResponse)"

    override fun fromJson(reader: JsonReader): FeedMusicSaveResponse {
        reader.beginObject()
        var ok: Boolean? = null
        // Starts false so a missing music_saved key yields false, matching the data class default.
        var musicSaved = false
        var error: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> ok = nullableBooleanAdapter.fromJson(reader)
                // An explicit null for music_saved is rejected with an error naming both the
                // property and the JSON key.
                1 -> musicSaved =
                    booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "musicSaved",
                            "music_saved",
                            reader,
                        )

                2 -> error = nullableStringAdapter.fromJson(reader)
                else -> {
                    // Unknown keys are consumed, name and value, so the loop can move on to the
                    // next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FeedMusicSaveResponse(
            ok = ok,
            musicSaved = musicSaved,
            error = error,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: FeedMusicSaveResponse?,
    ) {
        // Null input is refused, and the message points to nullSafe() for nullable use.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("music_saved")
        booleanAdapter.toJson(writer, value.musicSaved)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
