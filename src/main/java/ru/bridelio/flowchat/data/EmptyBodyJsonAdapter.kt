/*
 * Converts EmptyBody to and from a JSON object with an optional "dummy" string using Moshi.
 * fromJson records in a bit mask whether "dummy" was read. If it was, the plain constructor is
 * called. If not, a constructor that takes the mask is found by reflection and cached, so the
 * Kotlin default for dummy is applied.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EmptyBodyJsonAdapter(moshi: Moshi) : JsonAdapter<EmptyBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("dummy")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "dummy")

    override fun toString(): String = "GeneratedJsonAdapter(EmptyBody)"

    override fun fromJson(reader: JsonReader): EmptyBody {
        var dummy: String? = null
        // All bits start set, meaning "use the default". Clearing bit 0 marks dummy as supplied.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    dummy = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null
                    // counts as present and is not replaced by the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"dummy":"x"} leaves mask0 at 0xfffffffe and takes this branch, while {}
        // leaves it at -1 and takes the reflective path.
        if (mask0 == 0xfffffffe.toInt()) {
            return EmptyBody(
                dummy = dummy,
            )
        } else {
            // The looked-up constructor is kept in constructorRef, so later calls skip the
            // reflective search.
            val localConstructor: Constructor<EmptyBody> = this.constructorRef ?:
                EmptyBody::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments are the value, the mask telling which parameters to default, and null
            // for the marker parameter.
            return localConstructor.newInstance(
                dummy,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: EmptyBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("dummy")
        nullableStringAdapter.toJson(writer, value_.dummy)
        writer.endObject()
    }

    @Volatile
    private var constructorRef: Constructor<EmptyBody>? = null
}
