/*
 * Converts SecurityUpdateBody to and from JSON objects with Moshi, mapping each snake_case key to
 * its property through one shared options table. fromJson accepts keys in any order and records in
 * a bitmask which keys were present. If all six appeared it calls the primary constructor;
 * otherwise it uses Kotlin's default-argument constructor, found by reflection and cached. toJson
 * writes all six keys in a fixed order, passing each value to a nullable Boolean or String adapter
 * taken from the Moshi instance at construction.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * JSON adapter for [SecurityUpdateBody].
 */
class SecurityUpdateBodyJsonAdapter(moshi: Moshi) : JsonAdapter<SecurityUpdateBody>() {
    /**
     * The key order here fixes the indices that selectName returns: is_2fa_enabled is 0 and
     * premium_badge_emoji is 5, and unknown keys yield -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("is_2fa_enabled", "notify_login",
        "show_last_seen", "current_password", "premium_badge_style", "premium_badge_emoji")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "is2faEnabled")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "currentPassword")

    /**
     * Caches the reflective constructor lookup; a race between threads at worst repeats the
     * lookup, and each thread finds the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<SecurityUpdateBody>? = null

    override fun fromJson(reader: JsonReader) = reader.run {
        var is2faEnabled: Boolean? = null
        var notifyLogin: Boolean? = null
        var showLastSeen: Boolean? = null
        var currentPassword: String? = null
        var premiumBadgeStyle: String? = null
        var premiumBadgeEmoji: String? = null
        // Starts with all bits set, and each key that is read clears its own bit, even when its
        // value is null. With only notify_login and current_password present, the mask ends as -1
        // and not 0x2 and not 0x8, which is 0xfffffff5.
        var mask = -1
        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    is2faEnabled = nullableBooleanAdapter.fromJson(this)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    notifyLogin = nullableBooleanAdapter.fromJson(this)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    showLastSeen = nullableBooleanAdapter.fromJson(this)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    currentPassword = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    premiumBadgeStyle = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    premiumBadgeEmoji = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x20.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // Every property was present, so no defaults are needed.
        if (mask == 0xffffffc0.toInt()) {
            return@run SecurityUpdateBody(
                is2faEnabled = is2faEnabled,
                notifyLogin = notifyLogin,
                showLastSeen = showLastSeen,
                currentPassword = currentPassword,
                premiumBadgeStyle = premiumBadgeStyle,
                premiumBadgeEmoji = premiumBadgeEmoji,
            )
        }
        // Each bit still set among the low six tells Kotlin's default-argument constructor to use
        // that parameter's default; the trailing null fills its marker parameter.
        val constructor = constructorRef ?: SecurityUpdateBody::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        constructor.newInstance(is2faEnabled, notifyLogin, showLastSeen, currentPassword, premiumBadgeStyle, premiumBadgeEmoji, mask, null)
    }

    /**
     * Writes all six keys in the order of the options table and passes null values to the nullable
     * adapters unchanged.
     */
    override fun toJson(writer: JsonWriter, value_: SecurityUpdateBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("is_2fa_enabled")
        nullableBooleanAdapter.toJson(writer, value_.is2faEnabled)

        writer.name("notify_login")
        nullableBooleanAdapter.toJson(writer, value_.notifyLogin)

        writer.name("show_last_seen")
        nullableBooleanAdapter.toJson(writer, value_.showLastSeen)

        writer.name("current_password")
        nullableStringAdapter.toJson(writer, value_.currentPassword)

        writer.name("premium_badge_style")
        nullableStringAdapter.toJson(writer, value_.premiumBadgeStyle)

        writer.name("premium_badge_emoji")
        nullableStringAdapter.toJson(writer, value_.premiumBadgeEmoji)

        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 40 equals the 21-character prefix, plus the 18-character class name,
        // plus the closing parenthesis.
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("SecurityUpdateBody").append(')')
        }
    }
}
