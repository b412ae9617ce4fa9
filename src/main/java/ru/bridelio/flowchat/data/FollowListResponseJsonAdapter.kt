/*
 * Converts FollowListResponse to and from JSON with Moshi, handing each field to an adapter taken
 * from the Moshi instance at construction. Reading walks the object's keys and records in a bit
 * mask which fields appeared. It then calls either the primary constructor or a synthetic defaults
 * constructor, which is found by reflection and cached. Writing names all three keys in a fixed
 * order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FollowListResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FollowListResponse>() {
    /**
     * The position in this list (ok 0, error 1, users 2) is what selectName returns, and the bit
     * positions in fromJson rely on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "users")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

    /**
     * Built as a parameterized List<FollowUserDto> type so that Moshi supplies a list adapter that
     * knows the element type.
     */
    private val nullableListOfFollowUserDtoAdapter: JsonAdapter<List<FollowUserDto>?> = moshi.adapter(Types.newParameterizedType(List::class.java, FollowUserDto::class.java), emptySet(), "users")

    @Volatile
    private var constructorRef: Constructor<FollowListResponse>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("FollowListResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): FollowListResponse {
        var ok: Boolean? = null
        var error: String? = null
        var users: List<FollowUserDto>? = null
        // Starts with all bits set. Each key read clears its bit (ok 1, error 2, users 4), so a
        // bit still set means that field takes its default.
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
                    users = nullableListOfFollowUserDtoAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                -1 -> { // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xFFFFFFF8 only when all three keys were read. For example, JSON with ok
        // and users but no error leaves 0xFFFFFFFA and goes to the reflective path.
        return if (mask == 0xFFFFFFF8.toInt()) {
            FollowListResponse(
                ok = ok,
                error = error,
                users = users,
            )
        } else {
            // Looks up the Kotlin-generated constructor that takes the three values, the int mask
            // and a marker. The set bits tell it which parameters get their declared defaults, and
            // the marker is passed as null.
            val localConstructor: Constructor<FollowListResponse> = this@FollowListResponseJsonAdapter.constructorRef ?:
                FollowListResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, String::class.java,
                    List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@FollowListResponseJsonAdapter.constructorRef = it }
            localConstructor.newInstance(
                ok,
                error,
                users,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FollowListResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in declaration order. Whether null values appear in the output depends
        // on the writer's null-serialization setting.
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("users")
        nullableListOfFollowUserDtoAdapter.toJson(writer, value_.users)
        writer.endObject()
    }
}
