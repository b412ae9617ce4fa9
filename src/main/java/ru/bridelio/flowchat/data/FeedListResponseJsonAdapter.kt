/*
 * Reads and writes FeedListResponse as JSON with Moshi, delegating the post list and the two
 * strings to adapters obtained from the given Moshi instance. fromJson records which keys appeared
 * in a bitmask. It builds the object directly when all three keys are present, and otherwise
 * through the Kotlin default-argument constructor. toJson always writes all three keys in a fixed
 * order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedListResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FeedListResponse>() {
    /**
     * The option order defines the indices that selectName returns in fromJson; reordering it
     * would send values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("posts",
            "viewer_hash",
            "error")

    private val nullableListOfFeedPostDtoAdapter:
            JsonAdapter<List<FeedPostDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, FeedPostDto::class.java),
            emptySet(), "posts")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "viewerHash")

    /**
     * Caches the reflective constructor after the first partial object; concurrent first calls may
     * each look it up, and the last one stored stays.
     */
    @Volatile
    private var constructorRef: Constructor<FeedListResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FeedListResponse)"

    override fun fromJson(reader: JsonReader): FeedListResponse? {
        var posts: List<FeedPostDto>? = null
        var viewerHash: String? = null
        var error: String? = null
        // Starts with every bit set; each key found clears its own bit, so any bit still set marks
        // a parameter that should take its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // posts
                    posts = this.nullableListOfFeedPostDtoAdapter.fromJson(reader)
                    // Bit 0 is posts, bit 1 is viewer_hash and bit 2 is error; a key repeated in
                    // the input just overwrites its value and clears the same bit again.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // viewerHash
                    viewerHash = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // error
                    error = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only all three keys present clears bits 0 to 2 exactly. With only "posts" the mask is
        // 0xfffffffe, so the constructor path fills viewerHash and error from their defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            return FeedListResponse(
                posts = posts,
                viewerHash = viewerHash,
                error = error,
            )
        }
        // The looked-up signature mirrors the three properties plus the int mask and the marker,
        // so it must change whenever FeedListResponse's constructor changes.
        val localConstructor: Constructor<FeedListResponse> = this.constructorRef ?:
                FeedListResponse::class.java.getDeclaredConstructor(List::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            posts,
            viewerHash,
            error,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: FeedListResponse?) {
        if (value == null) {
            // Null objects are refused here rather than written as JSON null; callers needing that
            // must use nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null properties are still written, as explicit JSON nulls, not omitted.
        writer.name("posts")
        this.nullableListOfFeedPostDtoAdapter.toJson(writer, value.posts)
        writer.name("viewer_hash")
        this.nullableStringAdapter.toJson(writer, value.viewerHash)
        writer.name("error")
        this.nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
