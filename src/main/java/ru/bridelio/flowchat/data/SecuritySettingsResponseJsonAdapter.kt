/*
 * Converts SecuritySettingsResponse to and from JSON for Moshi. fromJson walks the object once,
 * storing each recognised key in a local and clearing that key's bit in a mask. If every key was
 * seen it calls the primary constructor; otherwise it calls the Kotlin defaults constructor,
 * looked up by reflection and cached, so omitted keys take their declared defaults. toJson writes
 * every property under its JSON name. The key table, the when branches, the mask bits and the
 * constructor arguments share one index order and must change together.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SecuritySettingsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SecuritySettingsResponse>() {
    /**
     * Index i in this table is what selectName returns for that key, which picks branch i below
     * and bit i of the mask; adding a key means adding a branch, a bit and a constructor parameter
     * at the same position.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "error", "message", "is_2fa_enabled",
        "notify_login", "show_last_seen", "account_email_masked",
        "account_email_placeholder", "phone_verified", "twofa_codes_via",
        "yandex_linked", "yandex_oauth_enabled", "is_premium",
        "premium_badge_style", "premium_badge_emoji")

    /**
     * Boxed Boolean adapter, so a JSON null for ok yields null; the trailing name only labels the
     * first property that shares the adapter.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    /**
     * Primitive Boolean and non-null String adapters back the non-nullable properties; a JSON null
     * for those keys ends in an exception rather than a false or empty value.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(),
        "is2faEnabled")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "premiumBadgeStyle")

    @Volatile
    private var constructorRef: Constructor<SecuritySettingsResponse>? = null

    /**
     * Capacity 46 is exactly the label's length: 21 + 24 + 1 characters.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("SecuritySettingsResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): SecuritySettingsResponse {
        // All 32 bits start set, and each key read clears its own bit. After the loop, a set bit
        // among the low 15 marks a property whose default the constructor must apply; bits 15 and
        // up are never cleared.
        var mask = -1
        reader.beginObject()
        var ok: Boolean? = null
        var error: String? = null
        var message: String? = null
        var is2faEnabled: Boolean = false
        var notifyLogin: Boolean = false
        // This false is only a placeholder: if show_last_seen is absent, bit 5 stays set and the
        // defaults constructor substitutes true.
        var showLastSeen: Boolean = false
        var accountEmailMasked: String? = null
        var accountEmailPlaceholder: Boolean = false
        var phoneVerified: Boolean = false
        var twofaCodesVia: String? = null
        var yandexLinked: Boolean = false
        var yandexOauthEnabled: Boolean = false
        var isPremium: Boolean = false
        // Held as nullable so that absence can be told apart; each is either filled by
        // stringAdapter or replaced by its default.
        var premiumBadgeStyle: String? = null
        var premiumBadgeEmoji: String? = null
        while (reader.hasNext()) {
            // A repeated key runs its branch again, so the last value wins and the bit simply
            // stays cleared.
            when (reader.selectName(options)) {
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    // 0xfffffffe clears bit 0 only; each later branch clears bit n with the mask
                    // whose only zero is at position n.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    is2faEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("is2faEnabled",
                            "is_2fa_enabled", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    notifyLogin = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notifyLogin",
                            "notify_login", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    showLastSeen = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("showLastSeen",
                            "show_last_seen", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    accountEmailMasked = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    accountEmailPlaceholder = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountEmailPlaceholder",
                            "account_email_placeholder", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    phoneVerified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phoneVerified",
                            "phone_verified", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    twofaCodesVia = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    yandexLinked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("yandexLinked",
                            "yandex_linked", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    yandexOauthEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("yandexOauthEnabled",
                            "yandex_oauth_enabled", reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> {
                    isPremium = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPremium",
                            "is_premium", reader)
                    mask = mask and 0xffffefff.toInt()
                }
                13 -> {
                    premiumBadgeStyle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("premiumBadgeStyle",
                            "premium_badge_style", reader)
                    mask = mask and 0xffffdfff.toInt()
                }
                14 -> {
                    premiumBadgeEmoji = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("premiumBadgeEmoji",
                            "premium_badge_emoji", reader)
                    mask = mask and 0xffffbfff.toInt()
                }
                -1 -> {
                    // selectName returned -1 for a key outside the table, so the name and its
                    // whole value, nested or not, are discarded.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffff8000 means bits 0 to 14 were all cleared, so every key was present and no default
        // is needed; the !! calls cannot fail because branches 13 and 14 only assign non-null
        // strings.
        if (mask == 0xffff8000.toInt()) {
            return SecuritySettingsResponse(
                ok = ok,
                error = error,
                message = message,
                is2faEnabled = is2faEnabled,
                notifyLogin = notifyLogin,
                showLastSeen = showLastSeen,
                accountEmailMasked = accountEmailMasked,
                accountEmailPlaceholder = accountEmailPlaceholder,
                phoneVerified = phoneVerified,
                twofaCodesVia = twofaCodesVia,
                yandexLinked = yandexLinked,
                yandexOauthEnabled = yandexOauthEnabled,
                isPremium = isPremium,
                premiumBadgeStyle = premiumBadgeStyle!!,
                premiumBadgeEmoji = premiumBadgeEmoji!!
            )
        }
        // Example: JSON with every key except premium_badge_style leaves the mask at 0xffffa000
        // (bit 13 set), so this path runs and the constructor supplies "check".
        @Suppress("UNCHECKED_CAST")
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // The synthetic defaults constructor that Kotlin emits takes the 15 properties, then
            // an Int bitmask of parameters to default, then a DefaultConstructorMarker. The
            // argument types must match the property types exactly: boxed for ok and primitive for
            // the other Booleans.
            localConstructor = SecuritySettingsResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also {
                constructorRef = it
            }
        }
        // The constructor ignores arguments at set bits, so the null locals for an absent
        // premium_badge_style or premium_badge_emoji never reach the object.
        return localConstructor.newInstance(
            ok,
            error,
            message,
            is2faEnabled,
            notifyLogin,
            showLastSeen,
            accountEmailMasked,
            accountEmailPlaceholder,
            phoneVerified,
            twofaCodesVia,
            yandexLinked,
            yandexOauthEnabled,
            isPremium,
            premiumBadgeStyle,
            premiumBadgeEmoji,
            mask,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Writes all 15 keys in the same order as the key table, using the same adapters as reading.
     */
    override fun toJson(writer: JsonWriter, value_: SecuritySettingsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("is_2fa_enabled")
        booleanAdapter.toJson(writer, value_.is2faEnabled)
        writer.name("notify_login")
        booleanAdapter.toJson(writer, value_.notifyLogin)
        writer.name("show_last_seen")
        booleanAdapter.toJson(writer, value_.showLastSeen)
        writer.name("account_email_masked")
        nullableStringAdapter.toJson(writer, value_.accountEmailMasked)
        writer.name("account_email_placeholder")
        booleanAdapter.toJson(writer, value_.accountEmailPlaceholder)
        writer.name("phone_verified")
        booleanAdapter.toJson(writer, value_.phoneVerified)
        writer.name("twofa_codes_via")
        nullableStringAdapter.toJson(writer, value_.twofaCodesVia)
        writer.name("yandex_linked")
        booleanAdapter.toJson(writer, value_.yandexLinked)
        writer.name("yandex_oauth_enabled")
        booleanAdapter.toJson(writer, value_.yandexOauthEnabled)
        writer.name("is_premium")
        booleanAdapter.toJson(writer, value_.isPremium)
        writer.name("premium_badge_style")
        stringAdapter.toJson(writer, value_.premiumBadgeStyle)
        writer.name("premium_badge_emoji")
        stringAdapter.toJson(writer, value_.premiumBadgeEmoji)
        writer.endObject()
    }
}
