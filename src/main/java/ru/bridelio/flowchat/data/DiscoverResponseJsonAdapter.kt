/*
 * Converts DiscoverResponse to and from JSON with Moshi. Each value is handed to a per-type
 * adapter fetched once at construction. Reading matches keys against a fixed name list, tolerates
 * missing and unknown keys, and rejects an explicit null only for follows_available. Writing
 * passes all four fields to the writer in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/** The adapter Moshi looks up for @JsonClass(generateAdapter = true) on DiscoverResponse. */
internal class DiscoverResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DiscoverResponse>() {
  /**
   * selectName returns the position in this list, so the order here must match the 0 to 3 branches
   * in fromJson, or values land in the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "channels", "follows_available", "error")

  /**
   * The boxed Java type lets a JSON null read back as null instead of failing.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "followsAvailable")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

  /**
   * Class literals lose type arguments, so List<DiscoverChannelDto> is built at runtime for Moshi
   * to resolve the element adapter.
   */
  private val nullableListOfDiscoverChannelDtoAdapter: JsonAdapter<List<DiscoverChannelDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DiscoverChannelDto::class.java), emptySet(), "channels")

  public override fun toString(): String = "GeneratedJsonAdapter(DiscoverResponse)"

  /**
   * Example: {"ok":true,"extra":1} yields ok=true, channels=null, followsAvailable=false and
   * error=null, with extra skipped.
   */
  public override fun fromJson(reader: JsonReader): DiscoverResponse {
    var ok: Boolean? = null
    var channels: List<DiscoverChannelDto>? = null
    // An absent follows_available keeps the constructor's default, false.
    var followsAvailable = false
    var error: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Any name not in options comes back as -1.
      when (reader.selectName(options)) {
        0 -> ok = nullableBooleanAdapter.fromJson(reader)
        1 -> channels = nullableListOfDiscoverChannelDtoAdapter.fromJson(reader)
        // An explicit JSON null fails here, naming both the property and the JSON key, rather than
        // falling back to false.
        2 -> followsAvailable = booleanAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("followsAvailable", "follows_available", reader)
        3 -> error = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested arrays and objects included, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With duplicate keys, the last one read wins, because each branch simply reassigns.
    return DiscoverResponse(ok = ok, channels = channels, followsAvailable = followsAvailable, error = error)
  }

  public override fun toJson(writer: JsonWriter, value_: DiscoverResponse?) {
    // A null value is refused outright, and the message points callers to nullSafe() for nullable
    // output.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("channels")
    nullableListOfDiscoverChannelDtoAdapter.toJson(writer, value_.channels)
    writer.name("follows_available")
    booleanAdapter.toJson(writer, value_.followsAvailable)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
