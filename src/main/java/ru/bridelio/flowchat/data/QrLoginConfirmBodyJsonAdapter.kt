/*
 * Converts QrLoginConfirmBody to and from JSON with Moshi: fromJson reads fields by name into
 * nullable locals and records in a bitmask whether the optional password key appeared, then builds
 * the object directly or through the data class's synthetic defaults constructor, found once by
 * reflection and cached; toJson writes all four fields in order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class QrLoginConfirmBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<QrLoginConfirmBody>() {
  /**
   * Order matters: selectName returns the index into this list, and the when branches in fromJson
   * rely on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("token", "user_id", "user_hash",
      "password")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "userId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "password")

  @Volatile
  private var constructorRef: Constructor<QrLoginConfirmBody>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("QrLoginConfirmBody").append(')') }

  public override fun fromJson(reader: JsonReader): QrLoginConfirmBody {
    var token: String? = null
    var userId: Int? = null
    var userHash: String? = null
    var password: String? = null
    // Each set bit tells the defaults constructor to use the default for that parameter, and all
    // bits start set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for a required field throws at once, while an absent field is
            // caught later as missing.
            token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
                reader)
        }
        1 -> {
            userId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
                reader)
        }
        2 -> {
            userHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userHash",
                "user_hash", reader)
        }
        3 -> {
            password = nullableStringAdapter.fromJson(reader)
            // Clears bit 3, the password parameter's position, so the parsed value, even null, is
            // used instead of the default.
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when the password key was seen, since that is the only bit ever cleared.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return QrLoginConfirmBody(
          token = token ?: throw Util.missingProperty("token", "token", reader),
          userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
          userHash = userHash ?: throw Util.missingProperty("userHash", "user_hash", reader),
          password = password
      )
    }
    // Reflectively invoke the synthetic defaults constructor (takes the mask and a default
    // constructor marker)
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<QrLoginConfirmBody> = this.constructorRef ?:
        QrLoginConfirmBody::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The last two arguments are the mask and the null marker the Kotlin defaults constructor
    // needs; with bit 3 still set, password takes its default of null.
    return localConstructor.newInstance(
        token ?: throw Util.missingProperty("token", "token", reader),
        userId ?: throw Util.missingProperty("userId", "user_id", reader),
        userHash ?: throw Util.missingProperty("userHash", "user_hash", reader),
        password,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: QrLoginConfirmBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("user_id")
    intAdapter.toJson(writer, value_.userId)
    writer.name("user_hash")
    stringAdapter.toJson(writer, value_.userHash)
    // The name is always written; whether a null password appears in the output depends on the
    // writer's serializeNulls setting.
    writer.name("password")
    nullableStringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }
}
