/*
 * Converts SavedMusicTrackDto to and from JSON for Moshi, with one delegate adapter per field
 * type. fromJson records in a bit mask which of the four keys appeared and rejects JSON null for
 * the two string fields. It then builds the object directly, or through the cached
 * default-arguments constructor so that absent keys take the class's declared defaults. toJson
 * writes all four keys every time.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class SavedMusicTrackDtoJsonAdapter(moshi: Moshi) : JsonAdapter<SavedMusicTrackDto>() {
    /**
     * Indices follow this order, from post_hash at 0 through viewer_music_saved at 3.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("post_hash", "author_name", "music", "viewer_music_saved")

    /**
     * Shared by postHash and authorName; fromJson turns a null result into an error.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "postHash")

    private val nullableFeedMusicDtoAdapter: JsonAdapter<FeedMusicDto?> =
        moshi.adapter(FeedMusicDto::class.java, emptySet(), "music")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "viewerMusicSaved")

    @Volatile
    private var constructorRef: Constructor<SavedMusicTrackDto>? = null

    override fun fromJson(reader: JsonReader): SavedMusicTrackDto {
        var postHash: String? = null
        var authorName: String? = null
        var music: FeedMusicDto? = null
        var viewerMusicSaved: Boolean? = null
        // Bits 0 to 3 stand for the four keys in options order and are cleared as each key is
        // read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    postHash = stringAdapter.fromJson(reader)
                    // A JSON null here fails with an error naming both the property and the JSON
                    // key, while a missing key falls back to the empty-string default.
                    if (postHash == null) {
                        throw Util.unexpectedNull("postHash", "post_hash", reader)
                    }
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    authorName = stringAdapter.fromJson(reader)
                    if (authorName == null) {
                        throw Util.unexpectedNull("authorName", "author_name", reader)
                    }
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    music = nullableFeedMusicDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    viewerMusicSaved = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }

                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with bits 0 to 3 cleared, meaning every key was seen. If only post_hash and
        // music are present, the mask is -6, so bits 1 and 3 ask for the defaults of authorName
        // and viewerMusicSaved.
        if (mask0 == -16) {
            return SavedMusicTrackDto(
                postHash = postHash as String,
                authorName = authorName as String,
                music = music,
                viewerMusicSaved = viewerMusicSaved,
            )
        } else {
            var local = constructorRef
            // Resolved by reflection only on the first read that is missing a key, then reused by
            // later reads.
            if (local == null) {
                local = SavedMusicTrackDto::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    FeedMusicDto::class.java,
                    Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                this.constructorRef = local
            }
            return local.newInstance(
                postHash,
                authorName,
                music,
                viewerMusicSaved,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SavedMusicTrackDto?,
    ) {
        if (value_ == null) {
            // Throws on null rather than writing JSON null; wrapping the adapter with nullSafe()
            // allows null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("post_hash")
        stringAdapter.toJson(writer, value_.postHash)
        writer.name("author_name")
        stringAdapter.toJson(writer, value_.authorName)
        writer.name("music")
        nullableFeedMusicDtoAdapter.toJson(writer, value_.music)
        writer.name("viewer_music_saved")
        nullableBooleanAdapter.toJson(writer, value_.viewerMusicSaved)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SavedMusicTrackDto").append(')')
    }
}
