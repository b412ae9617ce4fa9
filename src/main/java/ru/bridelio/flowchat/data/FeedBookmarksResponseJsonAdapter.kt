/*
 * Converts FeedBookmarksResponse to and from JSON with Moshi. Reading walks the object once. Each
 * known key goes to its own field adapter, and a bit mask records which fields appeared, while
 * unknown keys are skipped. If every field appeared, the constructor is called directly; otherwise
 * a reflected defaults constructor receives the mask so missing fields take their declared
 * defaults. Writing emits the five keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FeedBookmarksResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<FeedBookmarksResponse>() {
  @Volatile
  private var constructorRef: Constructor<FeedBookmarksResponse>? = null

  /**
   * The key order here fixes the indexes that selectName returns, which the when branches in
   * fromJson rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "posts", "collections",
      "collections_available", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val nullableListOfFeedPostDtoAdapter: JsonAdapter<List<FeedPostDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FeedPostDto::class.java),
      emptySet(), "posts")

  private val nullableListOfFeedBookmarkCollectionDtoAdapter:
      JsonAdapter<List<FeedBookmarkCollectionDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FeedBookmarkCollectionDto::class.java), emptySet(), "collections")

  /**
   * Primitive adapter, so a JSON null for collections_available cannot become a value and is
   * rejected in fromJson.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "collectionsAvailable")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "error")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("FeedBookmarksResponse").append(')') }

  override fun fromJson(reader: JsonReader): FeedBookmarksResponse {
    var ok: Boolean? = null
    var posts: List<FeedPostDto>? = null
    var collections: List<FeedBookmarkCollectionDto>? = null
    // Starts at false rather than null, so the non-null assertion and the primitive constructor
    // argument both hold when the key is absent.
    var collectionsAvailable: Boolean? = false
    var error: String? = null

    reader.beginObject()

    // All bits start set; each key that is present clears its bit, with bits 0 to 4 following the
    // options order.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          posts = nullableListOfFeedPostDtoAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          collections = nullableListOfFeedBookmarkCollectionDtoAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          // A null here is rejected with the error from Util.unexpectedNull instead of falling
          // back to false.
          collectionsAvailable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "collectionsAvailable", "collections_available", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are dropped together with their values, so extra fields in the reply do
          // not break parsing.
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    // 0xffffffe0 is -1 with bits 0 to 4 cleared, meaning all five keys were read.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FeedBookmarksResponse(
          ok = ok,
          posts = posts,
          collections = collections,
          collectionsAvailable = collectionsAvailable!!,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<FeedBookmarksResponse> = this.constructorRef ?:
          FeedBookmarksResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          List::class.java, List::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Mask bits that are still set tell the constructor which arguments to replace with
      // defaults. For {"ok":true} only bit 0 is cleared, so posts, collections,
      // collectionsAvailable and error take their defaults. The trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          ok,
          posts,
          collections,
          collectionsAvailable,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FeedBookmarksResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("posts")
    nullableListOfFeedPostDtoAdapter.toJson(writer, value_.posts)
    writer.name("collections")
    nullableListOfFeedBookmarkCollectionDtoAdapter.toJson(writer, value_.collections)
    writer.name("collections_available")
    booleanAdapter.toJson(writer, value_.collectionsAvailable)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
