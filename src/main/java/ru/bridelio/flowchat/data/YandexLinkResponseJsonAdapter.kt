/*
 * Converts the link result between JSON and YandexLinkResponse. fromJson reads the three known
 * keys and records which ones appeared in a bitmask. When all three appeared it calls the primary
 * constructor; otherwise it calls a reflective defaults-aware constructor, so absent fields get
 * their declared defaults. toJson writes all three keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class YandexLinkResponseJsonAdapter(moshi: Moshi) : JsonAdapter<YandexLinkResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "yandex_linked")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "yandexLinked")

  @Volatile
  private var constructorRef: Constructor<YandexLinkResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("YandexLinkResponse").append(')') }

  override fun fromJson(reader: JsonReader): YandexLinkResponse {
    var _reader = reader
    // Each cleared bit marks a property that was read from the JSON.
    var _flag_0 = -1
    _reader.beginObject()
    // Starts as false rather than null so the cast below cannot fail; when "ok" is missing, the
    // defaults-aware constructor ignores this value anyway.
    var ok: Boolean? = false
    var error: String? = null
    var yandexLinked: Boolean? = null
    while (_reader.hasNext()) {
      when (_reader.selectName(options)) {
        0 -> {
          ok = booleanAdapter.fromJson(_reader)
              ?: throw Util.unexpectedNull("ok", "ok", _reader)
          _flag_0 = _flag_0 and 0b001.inv()
        }
        1 -> {
          // error was declared nullable with a default value, don't check for null.
          error = nullableStringAdapter.fromJson(_reader)
          _flag_0 = _flag_0 and 0b010.inv()
        }
        2 -> {
          // yandexLinked was declared nullable with a default value, don't check for null.
          yandexLinked = nullableBooleanAdapter.fromJson(_reader)
          _flag_0 = _flag_0 and 0b100.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          _reader.skipName()
          _reader.skipValue()
        }
      }
    }
    _reader.endObject()
    // 0b111.inv() has every bit set except the low three, so this holds only when all three keys
    // were read; e.g. a body of just {"ok":true} leaves 0b001.inv(), with bits 1 and 2 still set,
    // and the else branch runs.
    return if (_flag_0 == 0b111.inv()) {
      YandexLinkResponse(
        ok = ok as Boolean,
        error = error,
        yandexLinked = yandexLinked
      )
    } else {
      val localConstructor = this.constructorRef
          ?: YandexLinkResponse::class.java.getDeclaredConstructor(Boolean::class.java,
              String::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Each set bit in _flag_0 tells the constructor to replace that argument with its declared
      // default; the trailing null fills the marker parameter.
      localConstructor.newInstance(ok, error, yandexLinked, _flag_0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: YandexLinkResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("error")
    // A null error is handed to the writer, and the writer's serializeNulls setting decides
    // whether the pair is emitted.
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("yandex_linked")
    nullableBooleanAdapter.toJson(writer, value_.yandexLinked)
    writer.endObject()
  }
}
