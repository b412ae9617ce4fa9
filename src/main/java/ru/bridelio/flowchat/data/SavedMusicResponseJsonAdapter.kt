/*
 * Converts SavedMusicResponse to and from JSON for Moshi, handing each field to an adapter taken
 * from the Moshi instance at construction. fromJson reads keys into locals and clears one mask bit
 * per known key. The final mask then picks either the plain constructor or a reflectively cached
 * one that applies defaults for absent keys.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class SavedMusicResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SavedMusicResponse>() {
    /**
     * The order here fixes selectName's indices: ok is 0, tracks is 1 and error is 2.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "tracks", "error")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableListOfSavedMusicTrackDtoAdapter: JsonAdapter<List<SavedMusicTrackDto>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, SavedMusicTrackDto::class.java),
            emptySet(),
            "tracks",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<SavedMusicResponse>? = null

    override fun fromJson(reader: JsonReader): SavedMusicResponse {
        var ok: Boolean? = null
        var tracks: List<SavedMusicTrackDto>? = null
        var error: String? = null
        // All bits start set, and reading ok, tracks or error clears bit 0, 1 or 2, even when the
        // value is JSON null. A repeated key overwrites the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    tracks = nullableListOfSavedMusicTrackDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 means bits 0 to 2 are all cleared. If tracks is absent, the mask is -6, and its set
        // bit 1 tells the synthetic constructor to use the default for that field.
        if (mask0 == -8) {
            return SavedMusicResponse(
                ok = ok,
                tracks = tracks,
                error = error,
            )
        } else {
            // The constructor is looked up once and then cached, and @Volatile publishes the
            // reference to other threads.
            var local = constructorRef
            if (local == null) {
                local = SavedMusicResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaObjectType,
                    List::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                this.constructorRef = local
            }
            // The trailing null fills the marker parameter that Kotlin adds to its
            // default-arguments constructor.
            return local.newInstance(
                ok,
                tracks,
                error,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SavedMusicResponse?,
    ) {
        // Null values are rejected here, so callers who want JSON null must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("tracks")
        nullableListOfSavedMusicTrackDtoAdapter.toJson(writer, value_.tracks)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SavedMusicResponse").append(')')
    }
}
