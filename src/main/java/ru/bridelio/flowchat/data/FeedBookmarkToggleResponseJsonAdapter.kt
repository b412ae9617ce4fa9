/*
 * Reads and writes FeedBookmarkToggleResponse as a JSON object with the keys ok, bookmarked and
 * error. ok and error use nullable adapters and accept JSON null, while bookmarked uses a non-null
 * Boolean adapter and fails on null. fromJson skips unknown keys and clears one mask bit for each
 * known key it reads. It then builds the object directly when all three keys were seen, or else
 * through a cached reflective constructor that applies defaults for the rest.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedBookmarkToggleResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedBookmarkToggleResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "bookmarked", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "bookmarked")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<FeedBookmarkToggleResponse>? = null

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("FeedBookmarkToggleResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): FeedBookmarkToggleResponse {
    var ok: Boolean? = null
    // The false here is only a placeholder; when the key is absent its mask bit stays set, and the
    // constructor uses its own default of false instead of this value.
    var bookmarked: Boolean? = false
    var error: String? = null
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask = mask and (0x00000001).inv()
        }
        1 -> {
          // A JSON null here throws instead of falling back to false, so only a missing key yields
          // the default.
          bookmarked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bookmarked",
              "bookmarked", reader)
          mask = mask and (0x00000002).inv()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000004).inv()
        }
      }
    }
    reader.endObject()
    // Example: {"ok":true,"bookmarked":true} clears bits 0 and 1, leaving -4, so the reflective
    // branch runs with error defaulting to null.
    return if (mask == 0xfffffff8.toInt()) {
      @Suppress("UNCHECKED_CAST")
      FeedBookmarkToggleResponse(
        ok = ok,
        bookmarked = bookmarked as kotlin.Boolean,
        error = error
      )
    } else {
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<FeedBookmarkToggleResponse> = this.constructorRef ?:
          FeedBookmarkToggleResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          ok,
          bookmarked,
          error,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FeedBookmarkToggleResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("bookmarked")
    booleanAdapter.toJson(writer, value_.bookmarked)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
