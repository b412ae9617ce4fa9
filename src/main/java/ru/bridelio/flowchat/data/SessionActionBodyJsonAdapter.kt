/*
 * Converts SessionActionBody to and from JSON objects with Moshi, treating action as required and
 * id as optional. fromJson uses a bitmask to track only whether id was seen. It then calls the
 * primary constructor if id was seen, or a cached reflective default-argument constructor if it
 * was not. toJson writes both keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * JSON adapter for [SessionActionBody].
 */
class SessionActionBodyJsonAdapter(moshi: Moshi) : JsonAdapter<SessionActionBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("action", "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "action")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<SessionActionBody>? = null

    override fun fromJson(reader: JsonReader) = reader.run {
        var action: String? = null
        var id: Int? = null
        // Only bit 1, for id, is ever cleared, because action has no default and its presence is
        // checked separately; a body without id leaves the mask at -1.
        var mask = -1
        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    action = stringAdapter.fromJson(this)
                    // An explicit JSON null for action fails here, while an absent action fails
                    // later with missingProperty.
                    if (action == null) {
                        throw Util.unexpectedNull("action", "action", this)
                    }
                }
                1 -> {
                    id = nullableIntAdapter.fromJson(this)
                    mask = mask and 0x2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // The optional id was present, so no defaults are needed.
        if (mask == 0xfffffffd.toInt()) {
            return@run SessionActionBody(
                action = action ?: throw Util.missingProperty("action", "action", reader),
                id = id,
            )
        }
        // Reached only when id was absent; a mask of -1 makes the constructor use id's default.
        val constructor = constructorRef ?: SessionActionBody::class.java.getDeclaredConstructor(String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        constructor.newInstance(action ?: throw Util.missingProperty("action", "action", reader), id, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: SessionActionBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)

        writer.name("id")
        nullableIntAdapter.toJson(writer, value_.id)

        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 39 equals the 21-character prefix, plus the 17-character class name,
        // plus the closing parenthesis.
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("SessionActionBody").append(')')
        }
    }
}
