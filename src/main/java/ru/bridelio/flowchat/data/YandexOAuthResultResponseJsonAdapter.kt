/*
 * Converts between JSON and YandexOAuthResultResponse with Moshi, mapping the snake_case keys
 * yandex_linked and account_blocked_url to their properties. fromJson matches each key against the
 * options table and hands the value to the adapter for its type. It records which keys appeared in
 * a bitmask, then either calls the constructor directly or fills absent fields with defaults
 * through a reflected constructor. That reflected constructor is cached in a volatile field shared
 * by all calls. toJson writes all eight fields back under the same keys.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class YandexOAuthResultResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<YandexOAuthResultResponse>() {
    /**
     * The index of each name here is the when branch in fromJson that reads it, and the mask bit
     * it clears (index i clears bit 1 shl i), so reordering this list means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok",
            "error",
            "message",
            "next",
            "user",
            "cookies",
            "yandex_linked",
            "account_blocked_url")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")

    /**
     * One adapter serves the four string fields error, message, next and account_blocked_url.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "error")

    private val nullableAuthUserDtoAdapter: JsonAdapter<AuthUserDto?> =
            moshi.adapter(AuthUserDto::class.java, emptySet(), "user")

    private val nullableLoginCookiesDtoAdapter: JsonAdapter<LoginCookiesDto?> =
            moshi.adapter(LoginCookiesDto::class.java, emptySet(), "cookies")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "yandexLinked")

    /**
     * Starts null and is set on the first decode that lacks a key. Two threads racing here may
     * each do the lookup, but both store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<YandexOAuthResultResponse>? = null

    override fun fromJson(reader: JsonReader): YandexOAuthResultResponse {
        // Starts as false rather than null so that, when "ok" is absent, the primitive boolean
        // parameter of the reflected constructor gets a value instead of a null that newInstance
        // would reject; the mask bit still makes the default apply.
        var ok: Boolean? = false
        var error: String? = null
        var message: String? = null
        var next: String? = null
        var user: AuthUserDto? = null
        var cookies: LoginCookiesDto? = null
        var yandexLinked: Boolean? = null
        var accountBlockedUrl: String? = null
        // All 32 bits start set; each key read clears its own bit, so set bits in the low eight
        // mark fields that should take their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are consumed and ignored. A repeated known key simply
                    // overwrites the earlier value.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for "ok" throws instead of falling back to the default
                    // false; an absent "ok" is fine.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    next = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    user = nullableAuthUserDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    cookies = nullableLoginCookiesDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    yandexLinked = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    accountBlockedUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
            }
        }
        reader.endObject()
        // Example: if only "ok" and "user" arrive, bits 0 and 4 are cleared, mask0 is 0xffffffee,
        // and this test fails, so the defaults path runs.
        if (mask0 == 0xffffff00.toInt()) {
            // All parameters with defaults were provided, call the constructor directly.
            return YandexOAuthResultResponse(
                ok = ok!!,
                error = error,
                message = message,
                next = next,
                user = user,
                cookies = cookies,
                yandexLinked = yandexLinked,
                accountBlockedUrl = accountBlockedUrl,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor: it takes the provided
            // arguments and a mask int for every group of 32 parameters that follow the
            // regular parameters. The call site marks each parameter with a flag whether a
            // provided argument should be used, or the default value; and, if default value
            // should be used, it must be passed as 'null' (for object types) or 0 (for
            // primitive types) to the constructor. In addition, the synthetic constructor
            // has a final parameter of type 'DefaultConstructorMarker'. For Kotlin, this
            // type is declared internal, thus we must use reflection to find the constructor.
            var localConstructor = constructorRef
            // The lookup happens at most once per thread that sees the field unset. Later calls
            // reuse the cached constructor.
            if (localConstructor == null) {
                localConstructor = YandexOAuthResultResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    AuthUserDto::class.java,
                    LoginCookiesDto::class.java,
                    Boolean::class.javaObjectType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }
            // Fields that were never read are passed as their initial null or false, and mask0
            // tells the constructor to replace them with defaults. The trailing null fills the
            // marker slot.
            return localConstructor!!.newInstance(
                ok,
                error,
                message,
                next,
                user,
                cookies,
                yandexLinked,
                accountBlockedUrl,
                mask0,
                null
            )
        }
    }

    /**
     * Every property is written in a fixed order. Whether the null-valued ones appear in the
     * output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: YandexOAuthResultResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("next")
        nullableStringAdapter.toJson(writer, value_.next)
        writer.name("user")
        nullableAuthUserDtoAdapter.toJson(writer, value_.user)
        writer.name("cookies")
        nullableLoginCookiesDtoAdapter.toJson(writer, value_.cookies)
        writer.name("yandex_linked")
        nullableBooleanAdapter.toJson(writer, value_.yandexLinked)
        writer.name("account_blocked_url")
        nullableStringAdapter.toJson(writer, value_.accountBlockedUrl)
        writer.endObject()
    }

    /**
     * The 47 only sizes the builder's initial buffer.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("YandexOAuthResultResponse").append(')')
    }
}
