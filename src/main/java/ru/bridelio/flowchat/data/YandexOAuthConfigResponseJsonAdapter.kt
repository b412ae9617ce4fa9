/*
 * Converts the Yandex OAuth config JSON object to and from YandexOAuthConfigResponse with Moshi.
 * While reading, each key is matched against a fixed option table and its value goes to a Boolean,
 * String or nullable String adapter, and a bit mask records which keys appeared. If every key
 * appeared, the primary constructor is called directly. Otherwise a constructor that takes the
 * mask fills the missing fields from the class's defaults. Writing always emits all six keys in a
 * fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class YandexOAuthConfigResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<YandexOAuthConfigResponse>() {
  /**
   * selectName returns the position in this list, so the order must match the when branches in
   * fromJson (0 = ok through 5 = error).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "enabled",
      "client_id", "redirect_uri", "scope", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "clientId")

  /**
   * Used only for error, the one field allowed to be null; the other three strings use
   * stringAdapter, so a JSON null for them throws.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Filled on the first read that has a missing key and reused by later reads.
   */
  @Volatile
  private var constructorRef: Constructor<YandexOAuthConfigResponse>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("YandexOAuthConfigResponse").append(')') }

  override fun fromJson(reader: JsonReader): YandexOAuthConfigResponse {
    // false and null are only placeholders: a field whose key is absent keeps its mask bit set,
    // and the mask constructor ignores the placeholder for that field.
    var ok: Boolean? = false
    var enabled: Boolean? = false
    var clientId: String? = null
    var redirectUri: String? = null
    var scope: String? = null
    var error: String? = null
    // All 32 bits start set; reading a key clears its own bit, from ok at bit 0 to error at bit 5.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and (0x00000001).inv()
        }
        1 -> {
          enabled = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("enabled", "enabled", reader)
          mask0 = mask0 and (0x00000002).inv()
        }
        2 -> {
          clientId = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("clientId", "client_id", reader)
          mask0 = mask0 and (0x00000004).inv()
        }
        3 -> {
          redirectUri = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("redirectUri", "redirect_uri", reader)
          mask0 = mask0 and (0x00000008).inv()
        }
        4 -> {
          scope = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scope", "scope",
              reader)
          mask0 = mask0 and (0x00000010).inv()
        }
        5 -> {
          // An explicit JSON null still clears the bit, so error ends up null rather than taking
          // its default.
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x00000020).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc0 has the low six bits cleared, which means every key was present. For example,
    // input with only ok and client_id leaves mask0 = 0xfffffffa, so this check fails and the
    // reflective path runs.
    if (mask0 == 0xffffffc0.toInt()) {
      return YandexOAuthConfigResponse(
        ok = ok!!,
        enabled = enabled!!,
        clientId = clientId!!,
        redirectUri = redirectUri!!,
        scope = scope!!,
        error = error
      )
    }

    val localConstructor: Constructor<YandexOAuthConfigResponse> = this.constructorRef ?:
        YandexOAuthConfigResponse::class.java.getDeclaredConstructor(Boolean::class.java,
        Boolean::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The arguments follow the lookup signature: the six fields, then the mask, then null in the
    // marker slot.
    return localConstructor.newInstance(
        ok,
        enabled,
        clientId,
        redirectUri,
        scope,
        error,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, `value`: YandexOAuthConfigResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, `value`.ok)
    writer.name("enabled")
    booleanAdapter.toJson(writer, `value`.enabled)
    writer.name("client_id")
    stringAdapter.toJson(writer, `value`.clientId)
    writer.name("redirect_uri")
    stringAdapter.toJson(writer, `value`.redirectUri)
    writer.name("scope")
    stringAdapter.toJson(writer, `value`.scope)
    writer.name("error")
    nullableStringAdapter.toJson(writer, `value`.error)
    writer.endObject()
  }
}
