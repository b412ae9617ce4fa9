/*
 * Reads and writes the single-field action object as JSON, matching keys through a name table and
 * converting the value with a String adapter. fromJson requires "action" to be present and
 * non-null, and toJson always writes it.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class YandexLinkBodyJsonAdapter(moshi: Moshi) : JsonAdapter<YandexLinkBody>() {
  /**
   * selectName returns index 0 from this table for "action" and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("action")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("YandexLinkBody").append(')') }

  override fun fromJson(reader: JsonReader): YandexLinkBody {
    var _reader = reader
    var action: String? = null
    _reader.beginObject()
    while (_reader.hasNext()) {
      when (_reader.selectName(options)) {
        // An explicit JSON null throws here, while a repeated key simply keeps its last value.
        0 -> action = stringAdapter.fromJson(_reader) ?:
            throw Util.unexpectedNull("action", "action", _reader)
        -1 -> {
          // Unknown name, skip it.
          _reader.skipName()
          _reader.skipValue()
        }
      }
    }
    _reader.endObject()
    // action is still null here only when the key never appeared, which throws a missing-property
    // error instead.
    return YandexLinkBody(
      action = action ?: throw Util.missingProperty("action", "action", _reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: YandexLinkBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.endObject()
  }
}
