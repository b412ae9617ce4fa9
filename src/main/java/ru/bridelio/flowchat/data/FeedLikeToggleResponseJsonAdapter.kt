/*
 * Converts FeedLikeToggleResponse to and from JSON through Moshi, mapping the likes_count key to
 * likesCount. fromJson matches keys by their position in options and hands each value to a
 * per-type adapter, clearing a bit in a mask for each key it sees. When all four keys appear, it
 * calls the plain constructor. Otherwise it uses a defaults-aware constructor found by reflection
 * and cached in constructorRef, which fills in the class defaults for missing keys. toJson writes
 * the four fields in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedLikeToggleResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedLikeToggleResponse>() {
  /**
   * The order here fixes the indexes 0 to 3 that selectName returns in fromJson, so reordering
   * these names would send values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "liked", "likes_count",
      "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "ok")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "liked")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "likesCount")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<FeedLikeToggleResponse>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FeedLikeToggleResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): FeedLikeToggleResponse {
    var ok: Boolean? = null
    var liked: Boolean? = false
    var likesCount: Int? = 0
    var errorValue: String? = null
    // Each cleared bit marks a property that was present in the JSON
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask = mask and 1.inv()
        }
        1 -> {
          // An explicit JSON null for liked throws instead of falling back to false; only a
          // missing key gets the default.
          liked = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("liked", "liked", reader)
          mask = mask and 2.inv()
        }
        2 -> {
          likesCount = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("likesCount", "likes_count", reader)
          mask = mask and 4.inv()
        }
        3 -> {
          errorValue = nullableStringAdapter.fromJson(reader)
          mask = mask and 8.inv()
        }
        -1 -> {
          // Unknown keys are skipped with their values, so extra server fields do not break
          // parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // All four bits cleared leaves 0xFFFFFFF0. For {"liked":true}, only bit 2 clears, so the mask
    // is 0xFFFFFFFD and the reflective branch runs.
    return if (mask == 0xFFFFFFF0.toInt()) {
      FeedLikeToggleResponse(
              ok = ok,
              liked = liked!!,
              likesCount = likesCount!!,
              error = errorValue
      )
    } else {
      // The parameter list is the four properties, then the Int mask and the marker; the set bits
      // tell that constructor which arguments to replace with defaults.
      val localConstructor = constructorRef ?: FeedLikeToggleResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it
      }
      localConstructor.newInstance(
              ok,
              liked,
              likesCount,
              errorValue,
              mask,
              null
          )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FeedLikeToggleResponse?) {
    // A null top-level value is rejected here, so nullable use needs nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("liked")
    booleanAdapter.toJson(writer, value_.liked)
    writer.name("likes_count")
    intAdapter.toJson(writer, value_.likesCount)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
