/*
 * Converts LoginCookiesDto to and from a JSON object with Moshi, reading and writing every key
 * through one shared String adapter. Reading collects fields into nullable locals while looping
 * over names, and builds the object only after the closing brace, so key order in the input does
 * not matter.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LoginCookiesDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginCookiesDto>() {
  /**
   * The index order here fixes the selectName results 0, 1 and 2 matched in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("secure_session", "auth_token",
      "fc_session")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "secureSession")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("LoginCookiesDto").append(')') }

  override fun fromJson(reader: JsonReader): LoginCookiesDto {
    var secureSession: String? = null
    var authToken: String? = null
    var fcSession: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once, and a repeated key overwrites the earlier value.
        0 -> secureSession = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("secureSession", "secure_session", reader)
        1 -> authToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authToken", "auth_token", reader)
        2 -> fcSession = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fcSession", "fc_session", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any key absent from the object throws here, so an empty object {} fails on secureSession
    // first.
    return LoginCookiesDto(
        secureSession = secureSession ?: throw Util.missingProperty("secureSession",
            "secure_session", reader),
        authToken = authToken ?: throw Util.missingProperty("authToken", "auth_token", reader),
        fcSession = fcSession ?: throw Util.missingProperty("fcSession", "fc_session", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: LoginCookiesDto?) {
    // Null is rejected rather than written as JSON null, and keys are then always written in one
    // fixed order.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("secure_session")
    stringAdapter.toJson(writer, value_.secureSession)
    writer.name("auth_token")
    stringAdapter.toJson(writer, value_.authToken)
    writer.name("fc_session")
    stringAdapter.toJson(writer, value_.fcSession)
    writer.endObject()
  }
}
