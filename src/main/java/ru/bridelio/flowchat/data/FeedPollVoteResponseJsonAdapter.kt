/*
 * Reads and writes FeedPollVoteResponse as a JSON object with the keys ok, poll and error through
 * Moshi. fromJson walks the object and passes each known key's value to the matching nested
 * adapter. It records which keys appeared in a bit mask. When every key appeared, the constructor
 * is called directly. Otherwise a cached constructor that fills in the declared defaults is used.
 * toJson writes all three keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "REDUNDANT_ELSE_IN_WHEN")
internal class FeedPollVoteResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FeedPollVoteResponse>() {
  /**
   * The position of each key here is the index selectName returns, and both the when branches and
   * the mask bits depend on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "poll", "error")

  /**
   * Looked up on the first use of the defaults path and reused after that; volatile so other
   * threads see the stored value.
   */
  @Volatile
  private var constructorRef: Constructor<FeedPollVoteResponse>? = null

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val nullableFeedPollDtoAdapter: JsonAdapter<FeedPollDto?> =
      moshi.adapter(FeedPollDto::class.java, emptySet(), "poll")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "error")

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("FeedPollVoteResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): FeedPollVoteResponse {
    var ok: Boolean? = null
    var poll: FeedPollDto? = null
    var error: String? = null
    // Starts with every bit set. Reading a key clears its own bit (ok bit 0, poll bit 1, error bit
    // 2), even when the value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          poll = nullableFeedPollDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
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
    // Example: {"ok":true} clears only bit 0, leaving 0xfffffffe, so the else branch passes that
    // mask and the defaults supply poll and error.
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      FeedPollVoteResponse(
          ok = ok,
          poll = poll,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FeedPollVoteResponse> = this.constructorRef ?:
          FeedPollVoteResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          FeedPollDto::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          ok,
          poll,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every key even when its value is null; whether nulls appear in the output depends on
   * the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: FeedPollVoteResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("poll")
    nullableFeedPollDtoAdapter.toJson(writer, value_.poll)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
