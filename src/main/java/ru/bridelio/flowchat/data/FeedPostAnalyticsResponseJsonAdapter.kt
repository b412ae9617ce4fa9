/*
 * Converts FeedPostAnalyticsResponse to and from a JSON object with the keys ok, post_hash, series
 * and error through Moshi. fromJson passes each known key to its nested adapter and skips unknown
 * keys. It tracks the keys it has seen in a bit mask, and the mask chooses between the direct
 * constructor and a cached defaults constructor. toJson writes the four keys in a fixed order and
 * maps postHash back to post_hash.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "REDUNDANT_ELSE_IN_WHEN")
internal class FeedPostAnalyticsResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<FeedPostAnalyticsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "post_hash", "series",
      "error")

  /**
   * Cached after the first lookup; volatile so other threads see it once it is stored.
   */
  @Volatile
  private var constructorRef: Constructor<FeedPostAnalyticsResponse>? = null

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  /**
   * Serves both postHash and error, since both are nullable strings.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "postHash")

  /**
   * The list type is built with its element type, so each element goes through the
   * FeedAnalyticsPointDto adapter.
   */
  private val nullableListOfFeedAnalyticsPointDtoAdapter:
      JsonAdapter<List<FeedAnalyticsPointDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FeedAnalyticsPointDto::class.java),
      emptySet(), "series")

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("FeedPostAnalyticsResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): FeedPostAnalyticsResponse {
    var ok: Boolean? = null
    var postHash: String? = null
    var series: List<FeedAnalyticsPointDto>? = null
    var error: String? = null
    // Bits 0 to 3 stand for ok, post_hash, series and error. Reading a key clears its bit even
    // when the value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // The indices follow the order in options; -1 means a key that is not listed there.
      when (reader.selectName(options)) {
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          postHash = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          series = nullableListOfFeedAnalyticsPointDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"ok":false,"error":"x"} clears bits 0 and 3, giving 0xfffffff6, so the defaults
    // path supplies null for postHash and series.
    return if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      FeedPostAnalyticsResponse(
          ok = ok,
          postHash = postHash,
          series = series,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FeedPostAnalyticsResponse> = this.constructorRef ?:
          FeedPostAnalyticsResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          String::class.java, List::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          ok,
          postHash,
          series,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every key even when its value is null; whether nulls appear depends on the writer's
   * serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: FeedPostAnalyticsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("post_hash")
    nullableStringAdapter.toJson(writer, value_.postHash)
    writer.name("series")
    nullableListOfFeedAnalyticsPointDtoAdapter.toJson(writer, value_.series)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
