/*
 * Moshi adapter for FeedUploadMusicResponse. fromJson looks up known keys by their index in
 * options, records which keys were seen in a bit mask, and skips unknown keys. When all five keys
 * appear, it calls the primary constructor. Otherwise it calls the Kotlin defaults constructor,
 * which is found by reflection once and cached. toJson writes the five fields back under the same
 * JSON names.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedUploadMusicResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FeedUploadMusicResponse>() {

    /**
     * The key order fixes the indexes that selectName returns, so it must match the when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "url",
        "detected_title",
        "cover_url",
        "error"
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    /**
     * Caches the reflective defaults constructor. It is volatile so that a lookup made on one
     * thread is visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<FeedUploadMusicResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FeedUploadMusicResponse)"

    override fun fromJson(reader: JsonReader): FeedUploadMusicResponse {
        var ok: Boolean? = null
        var url: String? = null
        var detectedTitle: String? = null
        var coverUrl: String? = null
        var error: String? = null
        // The mask starts with all bits set, and each key found clears its bit: bit 0 for ok
        // through bit 4 for error. A bit still set later tells the defaults constructor to use
        // that parameter's default.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    // -2 clears bit 0. If the key appears again, the value is overwritten and the
                    // same bit is cleared again.
                    mask = mask and -2
                }

                1 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask = mask and -3
                }

                2 -> {
                    detectedTitle = nullableStringAdapter.fromJson(reader)
                    mask = mask and -5
                }

                3 -> {
                    coverUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and -9
                }

                4 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and -17
                }

                -1 -> {
                    // For an unknown key, both the name and the value are consumed so the reader
                    // moves on to the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 0 to 4 cleared is -32. For example, a body with only ok and url gives -1
        // and -2 and -3 = -4, so the defaults path below runs instead.
        if (mask == -32) {
            return FeedUploadMusicResponse(
                ok = ok,
                url = url,
                detectedTitle = detectedTitle,
                coverUrl = coverUrl,
                error = error
            )
        }

        // The synthetic constructor takes the five values, then the mask, then a marker parameter.
        val localConstructor: Constructor<FeedUploadMusicResponse> = constructorRef
            ?: FeedUploadMusicResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                constructorRef = it
            }

        // The trailing null fills the marker slot. Each parameter whose mask bit is still set
        // receives its declared default, which is null.
        return localConstructor.newInstance(
            ok,
            url,
            detectedTitle,
            coverUrl,
            error,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FeedUploadMusicResponse?) {
        // Null values are rejected here, so a caller that needs to write null must wrap the
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every field is named, including null ones. Whether a null pair actually appears in the
        // output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("detected_title")
        nullableStringAdapter.toJson(writer, value.detectedTitle)
        writer.name("cover_url")
        nullableStringAdapter.toJson(writer, value.coverUrl)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
