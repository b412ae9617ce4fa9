/*
 * Converts PasswordBody to and from a JSON object with a single "password" key. fromJson keeps the
 * password string, skips any other key together with its value, and throws when the password is
 * null or absent. toJson refuses a null body and writes only that one field.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PasswordBodyJsonAdapter(moshi: Moshi) : JsonAdapter<PasswordBody>() {
  /**
   * The order of names sets the index that selectName returns: "password" gives 0 and any unknown
   * name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("password")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "password")

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("PasswordBody").append(')') }

  override fun fromJson(reader: JsonReader): PasswordBody {
    var password: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "password", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the key never appeared, password is still null here, so this throws instead of building a
    // body.
    return PasswordBody(
        password = password ?: throw Util.missingProperty("password", "password", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PasswordBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }
}
