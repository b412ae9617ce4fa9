/*
 * Reads and writes GateResponse as JSON with Moshi. fromJson walks the object once and stores each
 * known key's value in a local. It also clears that field's bit in mask0. If every key appeared,
 * it calls the constructor directly; otherwise it reflectively calls the defaults-aware
 * constructor with the mask, so absent fields take their declared defaults. toJson writes all nine
 * keys in declaration order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GateResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GateResponse>() {
  /**
   * selectName returns the position in this list. That order must match the when branches and the
   * bit each branch clears. Adding a field means updating all three as well as the 0xFFFFFE00
   * constant.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "error",
      "message", "next", "requires_password", "masked_email", "user", "cookies",
      "account_blocked_url")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * javaObjectType gives a boxed Boolean adapter, so requires_password can be read as null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "requiresPassword")

  private val nullableAuthUserDtoAdapter: JsonAdapter<AuthUserDto?> =
      moshi.adapter(AuthUserDto::class.java, emptySet(), "user")

  private val nullableLoginCookiesDtoAdapter: JsonAdapter<LoginCookiesDto?> =
      moshi.adapter(LoginCookiesDto::class.java, emptySet(), "cookies")

  @Volatile
  private var constructorRef: Constructor<GateResponse>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("GateResponse").append(')') }

  override fun fromJson(reader: JsonReader): GateResponse {
    var ok: Boolean? = false
    var error: String? = null
    var message: String? = null
    var next: String? = null
    var requiresPassword: Boolean? = null
    var maskedEmail: String? = null
    var user: AuthUserDto? = null
    var cookies: LoginCookiesDto? = null
    var accountBlockedUrl: String? = null
    // All 32 bits start set, and each key read clears its bit. A low bit still set afterwards
    // marks a field that was absent.
    var mask0 = -1
    var result: GateResponse?
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values. A repeated known key overwrites
          // the earlier value.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // ok
          ok = booleanAdapter.fromJson(reader)
          // A JSON null for ok is rejected with an error naming the field instead of being kept as
          // null.
          if (ok == null) {
              throw Util.unexpectedNull("ok", "ok", reader)
          }
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // message
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          // next
          next = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          // requires_password
          requiresPassword = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          // masked_email
          maskedEmail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          // user
          user = nullableAuthUserDtoAdapter.fromJson(reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          // cookies
          cookies = nullableLoginCookiesDtoAdapter.fromJson(reader)
          mask0 = mask0 and 128.inv()
        }
                8 -> {
                    accountBlockedUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
      }
    }
    reader.endObject()
    // 0xFFFFFE00 is -1 with its low nine bits cleared, which happens only when all nine keys
    // appeared. For example, {"ok":true,"error":"x"} leaves mask0 = -1 & ~1 & ~2 = 0xFFFFFFFC, so
    // the reflective branch runs.
    if (mask0 == 0xFFFFFE00.toInt()) {
      result = GateResponse(
        ok = ok!!,
        error = error,
        message = message,
        next = next,
        requiresPassword = requiresPassword,
        maskedEmail = maskedEmail,
        user = user,
        cookies = cookies,
                accountBlockedUrl = accountBlockedUrl
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The parameter types must mirror GateResponse's constructor order. They are followed by
        // the Int mask and the marker that select the synthetic constructor that applies defaults.
        localConstructor = GateResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java,
            Boolean::class.javaObjectType, String::class.java, AuthUserDto::class.java,
            LoginCookiesDto::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        constructorRef = localConstructor
      }
      // Each set bit in mask0 makes the constructor ignore the passed value and use that
      // parameter's declared default instead.
      result = localConstructor.newInstance(
        ok,
        error,
        message,
        next,
        requiresPassword,
        maskedEmail,
        user,
        cookies,
                accountBlockedUrl,
        mask0,
        /*DefaultConstructorMarker*/null
      )
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: GateResponse?) {
    // To handle null values, wrap this adapter with nullSafe().
    if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // All nine keys are written every time. Whether null values reach the output depends on the
    // writer's serializeNulls setting.
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("next")
    nullableStringAdapter.toJson(writer, value_.next)
    writer.name("requires_password")
    nullableBooleanAdapter.toJson(writer, value_.requiresPassword)
    writer.name("masked_email")
    nullableStringAdapter.toJson(writer, value_.maskedEmail)
    writer.name("user")
    nullableAuthUserDtoAdapter.toJson(writer, value_.user)
    writer.name("cookies")
    nullableLoginCookiesDtoAdapter.toJson(writer, value_.cookies)
    writer.name("account_blocked_url")
    nullableStringAdapter.toJson(writer, value_.accountBlockedUrl)
    writer.endObject()
  }
}
