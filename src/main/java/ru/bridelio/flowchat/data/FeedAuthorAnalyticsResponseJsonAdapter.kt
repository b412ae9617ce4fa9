/*
 * Converts FeedAuthorAnalyticsResponse to and from JSON by matching each key against a fixed
 * option table and handing values to per-type adapters taken from the Moshi instance. While
 * reading, a bit mask records which of the eight keys appeared. If all of them did, the primary
 * constructor is called directly; otherwise a reflective constructor that takes the mask fills the
 * missing ones with the data class defaults. Writing emits the same eight names in declaration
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

class FeedAuthorAnalyticsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FeedAuthorAnalyticsResponse>() {
  /**
   * Option index i matches when branch i in fromJson and the bit that branch clears, so this order
   * must stay aligned with the bits and the constructor arguments.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "series", "total_posts",
      "total_views", "total_likes", "followers_count", "top_posts", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "ok")

  private val nullableListOfFeedAnalyticsPointDtoAdapter:
      JsonAdapter<List<FeedAnalyticsPointDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FeedAnalyticsPointDto::class.java), emptySet(), "series")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "totalPosts")

  private val nullableListOfFeedAuthorAnalyticsTopPostDtoAdapter:
      JsonAdapter<List<FeedAuthorAnalyticsTopPostDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FeedAuthorAnalyticsTopPostDto::class.java), emptySet(), "topPosts")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<FeedAuthorAnalyticsResponse>? = null

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("FeedAuthorAnalyticsResponse").append(')') }

  override fun fromJson(reader: JsonReader): FeedAuthorAnalyticsResponse {
    // -1 has every bit set. Bit i stays set until key i is read, and a still-set bit tells the
    // defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    var ok: Boolean? = null
    var series: List<FeedAnalyticsPointDto>? = null
    // Counters start at 0 so the later !! never sees null. When a key is absent its bit stays set,
    // and the constructor ignores this 0 in favour of the declared default.
    var totalPosts: Int? = 0
    var totalViews: Int? = 0
    var totalLikes: Int? = 0
    var followersCount: Int? = 0
    var topPosts: List<FeedAuthorAnalyticsTopPostDto>? = null
    var error: String? = null
    while (reader.hasNext()) {
      // A repeated key is read again and overwrites the earlier value, since its bit is already
      // cleared.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          series = nullableListOfFeedAnalyticsPointDtoAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          // A JSON null for a counter is rejected with an error naming both the property and the
          // JSON key, because the property is a non-null Int.
          totalPosts = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalPosts",
              "total_posts", reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          totalViews = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalViews",
              "total_views", reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          totalLikes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalLikes",
              "total_likes", reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          followersCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followersCount",
              "followers_count", reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          topPosts = nullableListOfFeedAuthorAnalyticsTopPostDtoAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (128.inv())
        }
      }
    }
    reader.endObject()
    // Only the low eight bits are used, so this test holds exactly when all eight keys were
    // present. For example, a body with just ok and total_posts clears bits 0 and 2, leaving
    // 0xfffffffa, so the other six take their defaults.
    if (mask0 == 0xffffff00.toInt()) {
      return FeedAuthorAnalyticsResponse(
        ok = ok,
        series = series,
        totalPosts = totalPosts!!,
        totalViews = totalViews!!,
        totalLikes = totalLikes!!,
        followersCount = followersCount!!,
        topPosts = topPosts,
        error = error
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<FeedAuthorAnalyticsResponse>? = constructorRef
      if (localConstructor == null) {
        // The synthetic constructor takes the eight properties in declaration order, then the Int
        // mask, then a DefaultConstructorMarker slot, which the call below fills with null.
        localConstructor = FeedAuthorAnalyticsResponse::class.java.getDeclaredConstructor(
              Boolean::class.javaObjectType, List::class.java,
              Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, List::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
          .apply {
          constructorRef = this
        }
      }
      return localConstructor.newInstance(
        ok,
        series,
        totalPosts,
        totalViews,
        totalLikes,
        followersCount,
        topPosts,
        error,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: FeedAuthorAnalyticsResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null properties are passed to their adapters. With Moshi's default writer settings, the name
    // of a null value is dropped from the output.
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value.ok)
    writer.name("series")
    nullableListOfFeedAnalyticsPointDtoAdapter.toJson(writer, value.series)
    writer.name("total_posts")
    intAdapter.toJson(writer, value.totalPosts)
    writer.name("total_views")
    intAdapter.toJson(writer, value.totalViews)
    writer.name("total_likes")
    intAdapter.toJson(writer, value.totalLikes)
    writer.name("followers_count")
    intAdapter.toJson(writer, value.followersCount)
    writer.name("top_posts")
    nullableListOfFeedAuthorAnalyticsTopPostDtoAdapter.toJson(writer, value.topPosts)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
