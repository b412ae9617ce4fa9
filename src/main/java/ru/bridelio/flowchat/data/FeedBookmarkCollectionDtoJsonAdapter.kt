/*
 * Converts FeedBookmarkCollectionDto to and from a JSON object with the keys id, name and count,
 * using Int and String adapters from Moshi. fromJson skips unknown keys, throws on JSON null for
 * any of the three, and records in a bitmask which keys it saw. When all three were seen it calls
 * the constructor directly. Otherwise it passes the mask to a constructor found by reflection,
 * which fills the missing fields from their defaults. toJson writes all three keys in a fixed
 * order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedBookmarkCollectionDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedBookmarkCollectionDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "count")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * The constructor is cached across calls once the first incomplete object needs it, and first
   * calls that race each look up the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<FeedBookmarkCollectionDto>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("FeedBookmarkCollectionDto").append(')')
  }

  override fun fromJson(reader: JsonReader): FeedBookmarkCollectionDto {
    var id: Int? = 0
    var name: String? = null
    var count: Int? = 0
    // Starts with all bits set; reading id, name or count clears bit 0, 1 or 2, and a repeated key
    // just overwrites its value.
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
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and (0x00000001).inv()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask = mask and (0x00000002).inv()
        }
        2 -> {
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
              reader)
          mask = mask and (0x00000004).inv()
        }
      }
    }
    reader.endObject()
    // Equals -8 only once all three low bits are cleared; {"id":5,"count":2} leaves -6, so the
    // reflective branch runs with the name bit still set.
    return if (mask == 0xfffffff8.toInt()) {
      @Suppress("UNCHECKED_CAST")
      FeedBookmarkCollectionDto(
        id = id as Int,
        name = name as String,
        count = count as Int
      )
    } else {
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<FeedBookmarkCollectionDto> = this.constructorRef ?:
          FeedBookmarkCollectionDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          id,
          name,
          count,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FeedBookmarkCollectionDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("count")
    intAdapter.toJson(writer, value_.count)
    writer.endObject()
  }
}
