/*
 * Reads and writes FeedMusicDto as a JSON object with the keys url, title and cover_url. fromJson
 * matches each key to its index in the options table, keeps "" for a missing url or title and null
 * for a missing cover_url, and skips any other key. toJson writes the three keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeedMusicDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeedMusicDto>() {
    /**
     * The order of these names gives the indices 0 to 2 that the branches in fromJson expect.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("url", "title", "cover_url")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "url")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "coverUrl")

    override fun toString(): String = "GeneratedJsonAdapter(FeedMusicDto)"

    override fun fromJson(reader: JsonReader): FeedMusicDto {
        reader.beginObject()
        // Starting from "" lets {"title":"x"} parse, leaving url "" for the mapper to drop.
        var url = ""
        var title = ""
        var coverUrl: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null url or title throws a JsonDataException; only a missing key
                // keeps "".
                0 -> url = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("url", "url", reader)
                1 -> title = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("title", "title", reader)
                // cover_url may be null or missing; either gives null.
                2 -> coverUrl = nullableStringAdapter.fromJson(reader)
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FeedMusicDto(url = url, title = title, coverUrl = coverUrl)
    }

    override fun toJson(
        writer: JsonWriter,
        value: FeedMusicDto?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("cover_url")
        nullableStringAdapter.toJson(writer, value.coverUrl)
        writer.endObject()
    }
}
