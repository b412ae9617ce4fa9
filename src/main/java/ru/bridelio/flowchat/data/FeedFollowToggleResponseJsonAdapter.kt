/*
 * Reads and writes FeedFollowToggleResponse as a JSON object with the keys ok, following,
 * followers_count and error. fromJson walks the object key by key, matching each name to an index
 * in the options table and handing the value to the adapter for that field's type; it then builds
 * the response from whatever was collected. toJson writes all four keys in a fixed order with the
 * same per-type adapters.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeedFollowToggleResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedFollowToggleResponse>() {
    /**
     * selectName returns the position of the key in this list, so the order must match the
     * branches 0 to 3 in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "following", "followers_count", "error")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "following")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "followersCount")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    override fun toString(): String = "GeneratedJsonAdapter(FeedFollowToggleResponse)"

    override fun fromJson(reader: JsonReader): FeedFollowToggleResponse {
        reader.beginObject()
        // These start values equal the data class defaults, so a missing key decodes as the class
        // would default it: {"ok":true} gives following false and followersCount 0.
        var ok: Boolean? = null
        var following = false
        var followersCount = 0
        var error: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> ok = nullableBooleanAdapter.fromJson(reader)
                // Only a missing key falls back to false; an explicit null for following throws a
                // JsonDataException.
                1 -> following = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("following", "following", reader)
                2 -> followersCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("followersCount", "followers_count", reader)
                3 -> error = nullableStringAdapter.fromJson(reader)
                else -> {
                    // An unknown key is skipped together with its value, so extra server fields do
                    // not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FeedFollowToggleResponse(
            ok = ok,
            following = following,
            followersCount = followersCount,
            error = error,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: FeedFollowToggleResponse?,
    ) {
        // A null response cannot be written by this adapter; callers wrap it with nullSafe() to
        // allow null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("following")
        booleanAdapter.toJson(writer, value.following)
        writer.name("followers_count")
        intAdapter.toJson(writer, value.followersCount)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
