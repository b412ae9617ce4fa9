/*
 * Converts AuthUserDto to and from a JSON object with Moshi, using one int adapter and one string
 * adapter that the four text fields share. Reading matches each key against a fixed options table
 * by position and fills local nullable slots. It builds the object only after the whole JSON
 * object is consumed. It throws if any key held null or was absent. Writing names all five keys in
 * a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class AuthUserDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AuthUserDto>() {
  /**
   * selectName returns the position of the key in this list, so the order here must match branches
   * 0 to 4 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "user_hash",
      "user_name", "username", "email")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "userId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userHash")

  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("AuthUserDto").append(')') }

  public override fun fromJson(reader: JsonReader): AuthUserDto {
    // Each slot stays null until its key is read, so a null after the loop means the key never
    // appeared.
    var userId: Int? = null
    var userHash: String? = null
    var userName: String? = null
    var username: String? = null
    var email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a non-null property fails at once, before the rest of the object is
        // read.
        0 -> userId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
            reader)

        1 -> userHash = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("userHash", "user_hash", reader)

        2 -> userName = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("userName", "user_name", reader)

        3 -> username = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("username", "username", reader)

        4 -> email = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("email", "email", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are caught only here, checked in argument order; for example, {"user_id": 1}
    // fails on user_hash, the first absent one.
    return AuthUserDto(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        userHash = userHash ?: throw Util.missingProperty("userHash", "user_hash", reader),
        userName = userName ?: throw Util.missingProperty("userName", "user_name", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        email = email ?: throw Util.missingProperty("email", "email", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: AuthUserDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    intAdapter.toJson(writer, value_.userId)
    writer.name("user_hash")
    stringAdapter.toJson(writer, value_.userHash)
    writer.name("user_name")
    stringAdapter.toJson(writer, value_.userName)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.endObject()
  }
}
