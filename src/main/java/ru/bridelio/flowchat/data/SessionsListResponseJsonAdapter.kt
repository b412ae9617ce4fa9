/*
 * Converts SessionsListResponse to and from a JSON object with the keys ok, error and sessions,
 * using nullable adapters from Moshi. The sessions value goes through a parameterized List of
 * UserSessionDto adapter. fromJson clears one mask bit for each key it finds. It calls the
 * constructor directly when all three keys appear, and otherwise uses a cached reflective
 * constructor that applies defaults for the missing keys. toJson always writes all three names.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionsListResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionsListResponse>() {
    /**
     * The indexes 0, 1 and 2 here match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "sessions")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "error")

    /**
     * The parameterized type keeps the element type, so Moshi builds each element with the
     * UserSessionDto adapter instead of reading a raw list.
     */
    private val nullableListOfUserSessionDtoAdapter:
            JsonAdapter<List<UserSessionDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, UserSessionDto::class.java),
            emptySet(), "sessions")

    @Volatile
    private var constructorRef: Constructor<SessionsListResponse>? = null
    
    override fun toString(): String = "GeneratedJsonAdapter(SessionsListResponse)"
    
    override fun fromJson(reader: JsonReader): SessionsListResponse {
        var ok: Boolean? = null
        var error: String? = null
        var sessions: List<UserSessionDto>? = null
        // Bits 0 to 2 track the three keys. If only sessions is present, -1 and ~4 gives
        // 0xfffffffb, which takes the reflective path.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    sessions = nullableListOfUserSessionDtoAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 means all three low bits were cleared, so every key was read.
        if (mask == 0xfffffff8.toInt()) {
            return SessionsListResponse(
                ok = ok,
                error = error,
                sessions = sessions
            )
        } else {
            // The parameter types follow the property order, then the int mask and the
            // default-constructor marker.
            val localConstructor: Constructor<SessionsListResponse> = this.constructorRef ?:
                    SessionsListResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
                    String::class.java, List::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                ok,
                error,
                sessions,
                mask,
                null
            )
        }
    }
    
    override fun toJson(writer: JsonWriter, value_: SessionsListResponse?) {
        // A null value is rejected here; writing nulls is left to a nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("sessions")
        nullableListOfUserSessionDtoAdapter.toJson(writer, value_.sessions)
        writer.endObject()
    }
}
