/*
 * Converts CodeBody to and from a JSON object whose only field is the string "code", using Moshi.
 * Reading walks the object's names, keeps the value under "code" and skips every other name with
 * its value. Writing emits just that one field. Both directions hand the string itself to a String
 * adapter taken from the Moshi instance at construction.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CodeBodyJsonAdapter(moshi: Moshi) : JsonAdapter<CodeBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  public override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("CodeBody").append(')') }

  public override fun fromJson(reader: JsonReader): CodeBody {
    var code: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here fails at once instead of leaving code unset.
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object without "code", such as {} or {"x":1}, reaches this point with code still null and
    // fails here.
    return CodeBody(
        code = code ?: throw Util.missingProperty("code", "code", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CodeBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.endObject()
  }
}
