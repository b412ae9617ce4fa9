/*
 * Reads and writes FeedCreatePostResponse as a JSON object with the keys "ok", "post" and "error",
 * each through a nullable adapter taken from Moshi at construction. fromJson tracks in a bit mask
 * which keys appeared, then builds the object either with the plain constructor or with a cached
 * defaults-filling constructor found by reflection.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class FeedCreatePostResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedCreatePostResponse>() {
  /**
   * Key order fixes the indices selectName returns below: 0 is ok, 1 is post, 2 is error.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "post", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "ok")

  private val nullableFeedPostDtoAdapter: JsonAdapter<FeedPostDto?> =
      moshi.adapter(FeedPostDto::class.java, emptySet(), "post")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Looked up on first need and reused; volatile so other threads see it, and a race only repeats
   * the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<FeedCreatePostResponse>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FeedCreatePostResponse").append(')') }

  override fun fromJson(reader: JsonReader): FeedCreatePostResponse {
    var ok: Boolean? = null
    var post: FeedPostDto? = null
    var error: String? = null
    // Starts with every bit set; reading a key clears its bit (bit 0 ok, bit 1 post, bit 2 error),
    // so a bit left set marks a field that takes its declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          post = nullableFeedPostDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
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
    // All three bits cleared means every key appeared, even as JSON null, so the plain constructor
    // is enough.
    if (mask0 == 0xfffffff8.toInt()) {
      return FeedCreatePostResponse(
        ok = ok,
        post = post,
        error = error,
      )
    }
    // Example: only "ok" present leaves mask 0xfffffffe, so bits 1 and 2 make the
    // default-arguments constructor apply the defaults for post and error.
    val localConstructor = this.constructorRef ?:
        FeedCreatePostResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
        FeedPostDto::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      /* ok = */ ok,
      /* post = */ post,
      /* error = */ error,
      /* mask0 = */ mask0,
      /* constructorMarker = */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FeedCreatePostResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("post")
    nullableFeedPostDtoAdapter.toJson(writer, value_.post)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
