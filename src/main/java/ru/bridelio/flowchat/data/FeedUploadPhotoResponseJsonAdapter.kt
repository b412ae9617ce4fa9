/*
 * Moshi adapter for FeedUploadPhotoResponse, using the same mask scheme with three keys. If every
 * key is found, the primary constructor is called. If only some are found, the cached defaults
 * constructor fills in the rest.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedUploadPhotoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FeedUploadPhotoResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "url",
        "error"
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    @Volatile
    private var constructorRef: Constructor<FeedUploadPhotoResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FeedUploadPhotoResponse)"

    override fun fromJson(reader: JsonReader): FeedUploadPhotoResponse {
        var ok: Boolean? = null
        var url: String? = null
        var error: String? = null
        // Bits 0, 1 and 2 stand for ok, url and error, so clearing all three leaves -8.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and -2
                }

                1 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask = mask and -3
                }

                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and -5
                }

                -1 -> {
                    // Skipping both the name and the value lets extra server keys pass without
                    // breaking the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, a body with only url gives -1 and -3 = -3, which is not -8. The reflective
        // path then supplies defaults for ok and error.
        if (mask == -8) {
            return FeedUploadPhotoResponse(
                ok = ok,
                url = url,
                error = error
            )
        }

        // Looked up on the first partial parse and stored in constructorRef for later calls.
        val localConstructor: Constructor<FeedUploadPhotoResponse> = constructorRef
            ?: FeedUploadPhotoResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                constructorRef = it
            }

        return localConstructor.newInstance(
            ok,
            url,
            error,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FeedUploadPhotoResponse?) {
        if (value == null) {
            // Writing null here throws, because this adapter is not null-safe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Writes ok, url and error in that order under their JSON names.
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
