/*
 * Reads and writes FeedActionErrorResponse as a JSON object with optional "ok" and "error"
 * members, and ignores any other names. fromJson records which members appeared in a bit mask. If
 * both appeared, it calls the primary constructor. If either was missing, it uses the defaults
 * constructor, which it looks up once by reflection and then caches. toJson requires a non-null
 * value.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class FeedActionErrorResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FeedActionErrorResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<FeedActionErrorResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("FeedActionErrorResponse").append(')') }

  override fun fromJson(reader: JsonReader): FeedActionErrorResponse {
    var ok: Boolean? = null
    var error: String? = null
    // The mask starts with every bit set, and each member read clears its own bit, so a bit still
    // set later means that field takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // ok
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // When both low bits are cleared (ok is bit 0, error is bit 1), every member was read and no
    // defaults are needed.
    if (mask0 == 0xfffffffc.toInt()) {
      return FeedActionErrorResponse(
        ok = ok,
        error = error,
      )
    }
    // Kotlin's defaults constructor takes the fields, the mask and a marker. For example, if only
    // "error" was read, bit 0 stays set, so ok gets its default.
    val localConstructor: Constructor<FeedActionErrorResponse> = this.constructorRef ?:
        FeedActionErrorResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
      ok,
      error,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FeedActionErrorResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
