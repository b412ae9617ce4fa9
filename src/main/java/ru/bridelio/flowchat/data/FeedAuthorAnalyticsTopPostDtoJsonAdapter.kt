/*
 * Reads and writes FeedAuthorAnalyticsTopPostDto as a JSON object with Moshi. fromJson stores each
 * matched key in a local and clears that field's bit in a mask. When the object ends, the mask
 * picks either the primary constructor or a cached constructor that fills in defaults. toJson
 * always writes all five keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedAuthorAnalyticsTopPostDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FeedAuthorAnalyticsTopPostDto>() {
  /**
   * The position of each name here is its case number in the when inside fromJson, so reordering
   * names without changing those cases would put values into the wrong fields.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of(
      "post_hash",
      "body_preview",
      "views_count",
      "likes_count",
      "comments_count",
    )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "postHash")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "viewsCount")

  override fun fromJson(reader: JsonReader): FeedAuthorAnalyticsTopPostDto? {
    var postHash: String? = null
    var bodyPreview: String? = null
    var viewsCount: Int = 0
    var likesCount: Int = 0
    var commentsCount: Int = 0
    // Bits 0x01 to 0x10 stand for the five fields in options order; -1 starts with every bit set,
    // and reading a key clears its bit, so any bits still set mark fields absent from the JSON.
    var mask = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws instead of falling back to the default, and a repeated
          // key overwrites the earlier value.
          postHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postHash", "post_hash", reader)
          mask = mask and 0x01.inv()
        }
        1 -> {
          bodyPreview = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bodyPreview", "body_preview", reader)
          mask = mask and 0x02.inv()
        }
        2 -> {
          viewsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewsCount", "views_count", reader)
          mask = mask and 0x04.inv()
        }
        3 -> {
          likesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("likesCount", "likes_count", reader)
          mask = mask and 0x08.inv()
        }
        4 -> {
          commentsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commentsCount", "comments_count", reader)
          mask = mask and 0x10.inv()
        }
        -1 -> {
          // Unknown keys are consumed and ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // All five fields present: call the primary constructor directly
    if (mask == -32) {
      // The !! cannot fail here, because the two string bits are cleared only after non-null
      // values were assigned. With all five keys present, the mask is -1 with 0x1F cleared, which
      // is -32.
      return FeedAuthorAnalyticsTopPostDto(
        postHash = postHash!!,
        bodyPreview = bodyPreview!!,
        viewsCount = viewsCount,
        likesCount = likesCount,
        commentsCount = commentsCount,
      )
    }

    val constructor =
      constructorRef ?: FeedAuthorAnalyticsTopPostDto::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER,
      ).also { constructorRef = it }
    // The mask tells this constructor to use defaults for every set bit, and the trailing null
    // fills the marker parameter. For example, JSON with only post_hash leaves the mask at -2, so
    // bodyPreview becomes an empty string and all three counts become 0.
    return constructor.newInstance(postHash, bodyPreview, viewsCount, likesCount, commentsCount, mask, null)
  }

  /**
   * Filled on the first object that lacks some keys; two threads may each look it up, which only
   * repeats the reflection.
   */
  @Volatile
  private var constructorRef: Constructor<FeedAuthorAnalyticsTopPostDto>? = null

  override fun toJson(writer: JsonWriter, value_: FeedAuthorAnalyticsTopPostDto?) {
    // Every field is written, so defaults filled in while reading come back out as explicit
    // values.
    if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("post_hash")
    stringAdapter.toJson(writer, value_.postHash)
    writer.name("body_preview")
    stringAdapter.toJson(writer, value_.bodyPreview)
    writer.name("views_count")
    intAdapter.toJson(writer, value_.viewsCount)
    writer.name("likes_count")
    intAdapter.toJson(writer, value_.likesCount)
    writer.name("comments_count")
    intAdapter.toJson(writer, value_.commentsCount)
    writer.endObject()
  }

  override fun toString(): String =
    buildString(51) {
      append("GeneratedJsonAdapter(")
      append("FeedAuthorAnalyticsTopPostDto")
      append(')')
    }
}
