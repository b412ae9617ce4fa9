/*
 * Converts SessionActionResponse to and from a JSON object with the keys ok, error, was_current
 * and revoked. Each value is handed to a nullable adapter that the Moshi instance supplies.
 * fromJson accepts the keys in any order and clears one mask bit for each key it finds. When all
 * four keys appear it calls the constructor directly; otherwise it uses a cached reflective
 * constructor that receives the mask, so the parameters that were not supplied take their
 * defaults. toJson always writes all four names.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionActionResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionActionResponse>() {
    /**
     * The position of each name here is the index that the when in fromJson matches on: ok is 0,
     * error 1, was_current 2 and revoked 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "was_current",
            "revoked")

    /**
     * Shared by the ok and was_current fields, since both are nullable Booleans.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "error")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "revoked")

    @Volatile
    private var constructorRef: Constructor<SessionActionResponse>? = null
    
    override fun toString(): String = "GeneratedJsonAdapter(SessionActionResponse)"
    
    override fun fromJson(reader: JsonReader): SessionActionResponse {
        var ok: Boolean? = null
        var error: String? = null
        var wasCurrent: Boolean? = null
        var revoked: Int? = null
        // Starts with every bit set; bits 0 to 3 stand for the four parameters, and a cleared bit
        // means the key was present. Reading only ok and revoked gives -1 and ~1 and ~8, which is
        // 0xfffffff6.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name outside options, and that name and its value are
            // skipped.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null is stored as null but still counts as present, because the mask
                    // bit is cleared either way.
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    wasCurrent = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    revoked = nullableIntAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 has exactly the four low bits cleared, so every key appeared and no defaults
        // are needed.
        if (mask == 0xfffffff0.toInt()) {
            return SessionActionResponse(
                ok = ok,
                error = error,
                wasCurrent = wasCurrent,
                revoked = revoked
            )
        } else {
            // The synthetic constructor takes the four values, the int mask and a marker, and
            // reads the mask bits to decide which parameters fall back to their defaults.
            val localConstructor: Constructor<SessionActionResponse> = this.constructorRef ?:
                    SessionActionResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
                    String::class.java, Boolean::class.javaObjectType, Int::class.javaObjectType,
                    Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                ok,
                error,
                wasCurrent,
                revoked,
                mask,
                null
            )
        }
    }
    
    override fun toJson(writer: JsonWriter, value_: SessionActionResponse?) {
        // A null value is rejected here; writing nulls is left to a nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("was_current")
        nullableBooleanAdapter.toJson(writer, value_.wasCurrent)
        writer.name("revoked")
        nullableIntAdapter.toJson(writer, value_.revoked)
        writer.endObject()
    }
}
