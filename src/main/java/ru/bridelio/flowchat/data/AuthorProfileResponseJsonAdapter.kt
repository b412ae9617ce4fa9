/*
 * Reads and writes AuthorProfileResponse JSON with Moshi, passing the nested profile and post
 * lists to adapters from the same Moshi instance. While reading, each recognised key clears its
 * bit in a mask, so the code knows which constructor defaults still apply. If all six keys were
 * present, it calls the primary constructor directly. Otherwise it looks up Kotlin's synthetic
 * defaults constructor once by reflection, caches it, and passes the mask so that defaults fill
 * the absent properties. Writing names all six keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AuthorProfileResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AuthorProfileResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("profile", "posts", "pinned_posts",
      "pinned_available", "viewer_hash", "error")

  private val nullableFeedProfileDtoAdapter: JsonAdapter<FeedProfileDto?> =
      moshi.adapter(FeedProfileDto::class.java, emptySet(), "profile")

  private val nullableListOfFeedPostDtoAdapter: JsonAdapter<List<FeedPostDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FeedPostDto::class.java),
      emptySet(), "posts")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "pinnedAvailable")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "viewerHash")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("AuthorProfileResponse").append(')') }

  @Volatile
  private var constructorRef: Constructor<AuthorProfileResponse>? = null

  public override fun fromJson(reader: JsonReader): AuthorProfileResponse {
    var profile: FeedProfileDto? = null
    var posts: List<FeedPostDto>? = null
    var pinnedPosts: List<FeedPostDto>? = null
    // Starts as false, but on the reflective path this value is ignored while bit 0x8 is still
    // set, and the default is used instead.
    var pinnedAvailable: Boolean? = false
    var viewerHash: String? = null
    var error: String? = null
    // All bits start set, and bit i stands for the i-th property; a bit still set after the loop
    // means "use the default".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          profile = nullableFeedProfileDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000001.inv()
        }

        1 -> {
          posts = nullableListOfFeedPostDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000002.inv()
        }

        2 -> {
          pinnedPosts = nullableListOfFeedPostDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000004.inv()
        }

        3 -> {
          // An explicit JSON null here throws rather than falling back to false; only an absent
          // key gets the default.
          pinnedAvailable = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("pinnedAvailable", "pinned_available", reader)
          mask0 = mask0 and 0x0000008.inv()
        }

        4 -> {
          viewerHash = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000010.inv()
        }

        5 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000020.inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc0 is -1 with the low six bits cleared, meaning every key was seen; a body lacking
    // only error leaves mask0 at 0xffffffe0, so the reflective branch runs.
    if (mask0 == 0xffffffc0.toInt()) {
      return AuthorProfileResponse(
          profile = profile,
          posts = posts,
          pinnedPosts = pinnedPosts,
          pinnedAvailable = pinnedAvailable as Boolean,
          viewerHash = viewerHash,
          error = error
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AuthorProfileResponse> = this.constructorRef ?:
          AuthorProfileResponse::class.java.getDeclaredConstructor(FeedProfileDto::class.java,
          List::class.java, List::class.java, Boolean::class.javaPrimitiveType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing null fills the marker parameter, and the mask tells the constructor which
      // arguments to replace with their declared defaults.
      return localConstructor.newInstance(
          profile,
          posts,
          pinnedPosts,
          pinnedAvailable,
          viewerHash,
          error,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AuthorProfileResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("profile")
    nullableFeedProfileDtoAdapter.toJson(writer, value_.profile)
    writer.name("posts")
    nullableListOfFeedPostDtoAdapter.toJson(writer, value_.posts)
    writer.name("pinned_posts")
    nullableListOfFeedPostDtoAdapter.toJson(writer, value_.pinnedPosts)
    writer.name("pinned_available")
    booleanAdapter.toJson(writer, value_.pinnedAvailable)
    writer.name("viewer_hash")
    nullableStringAdapter.toJson(writer, value_.viewerHash)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
