/*
 * Converts FeedAnalyticsPointDto to and from a JSON object with "date", "views" and "reach"
 * members, and skips unknown names. Each member that is present must be non-null, or reading
 * fails. Members that are absent fall back to the class defaults through a bit mask passed to the
 * defaults constructor, which is cached after its first reflective lookup. toJson writes all three
 * members.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class FeedAnalyticsPointDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FeedAnalyticsPointDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("date", "views", "reach")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "date")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "views")

  @Volatile
  private var constructorRef: Constructor<FeedAnalyticsPointDto>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("FeedAnalyticsPointDto").append(')') }

  override fun fromJson(reader: JsonReader): FeedAnalyticsPointDto {
    var date: String? = null
    var views: Int? = 0
    var reach: Int? = 0
    // All bits are set at the start, and date, views and reach clear bits 0, 1 and 2 as they are
    // read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for date throws through unexpectedNull instead of falling back to the empty
        // default, and views and reach behave the same way.
        0 -> {
          // date
          date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // views
          views = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("views", "views", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // reach
          reach = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reach", "reach", reader)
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
    // 0xfffffff8 means all three low bits are cleared, so every member came from JSON and the
    // primary constructor is enough.
    if (mask0 == 0xfffffff8.toInt()) {
      return FeedAnalyticsPointDto(
        date = date as String,
        views = views!!,
        reach = reach!!,
      )
    }
    // If only "date" was read, the mask is 0xfffffffe, so bits 1 and 2 tell the constructor to
    // give views and reach their default of 0.
    val localConstructor: Constructor<FeedAnalyticsPointDto> = this.constructorRef ?:
        FeedAnalyticsPointDto::class.java.getDeclaredConstructor(String::class.java,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      date,
      views,
      reach,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FeedAnalyticsPointDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("views")
    intAdapter.toJson(writer, value_.views)
    writer.name("reach")
    intAdapter.toJson(writer, value_.reach)
    writer.endObject()
  }
}
