/*
 * Reads and writes FeedBookmarkCollectionResponse as a JSON object with the keys ok, collection
 * and error, using nullable Boolean, FeedBookmarkCollectionDto and String adapters taken from
 * Moshi. fromJson accepts JSON null for every key, skips unknown keys and tracks the keys it reads
 * in a three-bit mask. If every key was present, the primary constructor runs. Otherwise a
 * constructor found by reflection takes the mask and fills the absent fields from their defaults,
 * and it is cached in constructorRef for later calls.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedBookmarkCollectionResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedBookmarkCollectionResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "collection", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val nullableFeedBookmarkCollectionDtoAdapter: JsonAdapter<FeedBookmarkCollectionDto?> =
      moshi.adapter(FeedBookmarkCollectionDto::class.java, emptySet(), "collection")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<FeedBookmarkCollectionResponse>? = null

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("FeedBookmarkCollectionResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): FeedBookmarkCollectionResponse {
    var ok: Boolean? = null
    var collection: FeedBookmarkCollectionDto? = null
    var error: String? = null
    // Bits 0 to 2 stand for ok, collection and error; a key clears its bit even when its value is
    // null, so an explicit null and an absent key take different branches.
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
          // The nested object is parsed by whatever adapter Moshi supplies for
          // FeedBookmarkCollectionDto, so that adapter's null and missing-key rules apply inside
          // it.
          collection = nullableFeedBookmarkCollectionDtoAdapter.fromJson(reader)
          mask = mask and (0x00000002).inv()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000004).inv()
        }
      }
    }
    reader.endObject()
    // Example: {"ok":true} leaves the mask at -2, not -8, so the reflective branch runs; since
    // every default in FeedBookmarkCollectionResponse is null, collection and error still end up
    // null.
    return if (mask == 0xfffffff8.toInt()) {
      @Suppress("UNCHECKED_CAST")
      FeedBookmarkCollectionResponse(
        ok = ok,
        collection = collection,
        error = error
      )
    } else {
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<FeedBookmarkCollectionResponse> = this.constructorRef ?:
          FeedBookmarkCollectionResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaObjectType, FeedBookmarkCollectionDto::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          ok,
          collection,
          error,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FeedBookmarkCollectionResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("collection")
    nullableFeedBookmarkCollectionDtoAdapter.toJson(writer, value_.collection)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
