/*
 * Converts AvatarActionResponse to and from JSON with Moshi. fromJson matches each key against the
 * options table and reads its value through one of the two nullable adapters. A bit mask records
 * which keys appeared. That mask then chooses between the plain constructor and a cached
 * reflective one that fills absent fields with their defaults. toJson writes both keys in a fixed
 * order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AvatarActionResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AvatarActionResponse>() {
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AvatarActionResponse").append(')')
    }

  /**
   * Index order matters: selectName returns 0 for ok and 1 for error, matching the when branches
   * below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok",
      "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "error")

  /**
   * Filled after the first reflective lookup and reused afterwards; volatile makes the stored
   * reference visible across threads.
   */
  @Volatile
  private var constructorRef: Constructor<AvatarActionResponse>? = null

  public override fun fromJson(reader: JsonReader): AvatarActionResponse {
    var ok_: Boolean? = null
    var error: String? = null
    // Starts with every bit set; a set bit marks a constructor parameter whose key has not been
    // seen.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // ok
          ok_ = this.nullableBooleanAdapter.fromJson(reader)
          // Bit 0 is cleared even when the value is JSON null, so an explicit null counts as
          // present.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // error
          error = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes both the key and its whole value so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equals -4 only when bits 0 and 1 were both cleared, that is, when both keys appeared.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AvatarActionResponse(
          ok = ok_,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AvatarActionResponse> =
          this.constructorRef ?: AvatarActionResponse::class.java.getDeclaredConstructor(
              Boolean::class.javaObjectType,
              String::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // Set bits tell the synthetic constructor which arguments to replace with defaults. For
      // example, with only ok present the mask is -2, so error falls back to null. The trailing
      // null fills the marker parameter.
      return localConstructor.newInstance(
          ok_,
          error,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AvatarActionResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written, with null field values passed straight to the nullable
    // adapters.
    writer.beginObject()
    writer.name("ok")
    this.nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("error")
    this.nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
