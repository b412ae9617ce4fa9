/*
 * Converts ProfileBody to and from JSON through Moshi, mapping the snake_case keys first_name,
 * last_name and agree_all. Reading walks the object once, matches each name against a prebuilt
 * options table, skips unknown keys and records in a bitmask whether agree_all was present. If it
 * was present, the data class constructor is called directly. If it was absent, a reflective
 * constructor that applies the Kotlin default for agreeAll is looked up once and cached in
 * constructorRef.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProfileBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProfileBody>() {
    /**
     * The order of these keys fixes the indices 0, 1 and 2 that selectName returns in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("first_name", "last_name",
        "agree_all")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "firstName")

    /**
     * This adapter is looked up for the primitive boolean type, so agreeAll is read and written as
     * a bare JSON boolean.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "agreeAll")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("ProfileBody").append(')')
    }

    override fun fromJson(reader: JsonReader): ProfileBody {
        var firstName: String? = null
        var lastName: String? = null
        // This false is only a placeholder. When agree_all is absent, it is passed to the
        // default-applying constructor, which replaces it with the declared default of true.
        var agreeAll: Boolean? = false
        // When every bit is set, every defaultable parameter is defaulted. Bit 2 (0x4) stands for
        // agreeAll, the third constructor parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws unexpectedNull here, while a missing key is
                    // reported later through missingProperty.
                    firstName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstName",
                            "first_name", reader)
                }
                1 -> {
                    lastName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastName",
                            "last_name", reader)
                }
                2 -> {
                    agreeAll = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("agreeAll",
                            "agree_all", reader)
                    // Clearing bit 2 records that agree_all was supplied, turning -1 into
                    // 0xfffffffb.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed so the reader ends up on the next name rather than on
                    // the ignored value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"first_name":"A","last_name":"B","agree_all":false} leaves mask0 at
        // 0xfffffffb and takes this direct path. Dropping agree_all leaves mask0 at -1, which
        // sends the call to the reflective branch and yields agreeAll = true.
        return if (mask0 == 0xfffffffb.toInt()) {
            ProfileBody(
                firstName = firstName ?: throw Util.missingProperty("firstName", "first_name",
                        reader),
                lastName = lastName ?: throw Util.missingProperty("lastName", "last_name",
                        reader),
                agreeAll = agreeAll!!
            )
        } else {
            val localFirstNameResult = firstName
            val localLastNameResult = lastName
            val localConstructorMarkerResult = agreeAll
            // This finds the constructor that takes the three fields, an Int mask and a marker,
            // then caches it. Passing mask0 tells that constructor which parameters get their
            // defaults.
            @Suppress("UNCHECKED_CAST", "RedundantSuppression")
            (this.constructorRef ?:
                    ProfileBody::class.java.getDeclaredConstructor(String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }).newInstance(
                    localFirstNameResult ?: throw Util.missingProperty("firstName", "first_name",
                            reader),
                    localLastNameResult ?: throw Util.missingProperty("lastName", "last_name",
                            reader),
                    localConstructorMarkerResult,
                    mask0,
                    null,
                    )
        }
    }

    /**
     * The field is volatile so a constructor cached by one thread is visible to others. Two
     * threads racing here only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ProfileBody>? = null

    override fun toJson(writer: JsonWriter, value_: ProfileBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, including agreeAll when it equals its default, so the output
        // always carries all three keys in this order.
        writer.beginObject()
        writer.name("first_name")
        stringAdapter.toJson(writer, value_.firstName)
        writer.name("last_name")
        stringAdapter.toJson(writer, value_.lastName)
        writer.name("agree_all")
        booleanAdapter.toJson(writer, value_.agreeAll)
        writer.endObject()
    }
}
