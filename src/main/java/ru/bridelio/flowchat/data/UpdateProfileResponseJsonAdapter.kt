/*
 * Converts UpdateProfileResponse to and from JSON. fromJson looks up each key in a fixed name
 * table and records every key it sees by clearing a bit in an int mask. If all seven keys were
 * seen, it calls the plain constructor. Otherwise it passes the mask to the constructor that
 * Kotlin generates for defaulted parameters, which it finds once by reflection and caches in a
 * volatile field. toJson writes the seven keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

class UpdateProfileResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UpdateProfileResponse>() {
    /**
     * The name order here defines the indices returned by selectName, which the when branches in
     * fromJson match one by one.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error",
        "first_name", "last_name", "username", "bio", "display_name")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "error")

    @Volatile
    private var constructorRef: Constructor<UpdateProfileResponse>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("UpdateProfileResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): UpdateProfileResponse {
        var ok: Boolean? = null
        var error: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var username: String? = null
        var bio: String? = null
        var displayName: String? = null
        // All bits start set; a set bit tells the defaults constructor to use the default for that
        // parameter.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra server fields
                    // do not cause a failure.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    // Each branch clears its own bit, bit 0 for index 0 up to bit 6 for index 6.
                    // An explicit JSON null also clears the bit and stores null.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    firstName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    lastName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    bio = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // This value means the low seven bits are cleared, so every key was present. With only
        // "ok" and "error" present, the mask is 0xfffffffc, bits 2 to 6 stay set, and the defaults
        // path fills those five fields.
        if (mask == 0xffffff80.toInt()) {
            return UpdateProfileResponse(
                ok = ok,
                error = error,
                firstName = firstName,
                lastName = lastName,
                username = username,
                bio = bio,
                displayName = displayName,
            )
        } else {
            // The volatile field is read once into a local, so a concurrent write cannot change it
            // between the null check and its use.
            var localConstructor: Constructor<UpdateProfileResponse>? = this.constructorRef
            if (localConstructor == null) {
                // The signature is the seven field types followed by the int mask and the marker
                // parameter that Kotlin adds to constructors with defaulted parameters.
                localConstructor = UpdateProfileResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // The trailing null fills the marker parameter.
            return localConstructor!!.newInstance(ok, error, firstName, lastName, username, bio,
                    displayName, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: UpdateProfileResponse?) {
        if (value == null) {
            // Writing a null object is refused here; callers must wrap the adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written even when its value is null; the nullable adapters handle the null
        // values.
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("first_name")
        nullableStringAdapter.toJson(writer, value.firstName)
        writer.name("last_name")
        nullableStringAdapter.toJson(writer, value.lastName)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value.username)
        writer.name("bio")
        nullableStringAdapter.toJson(writer, value.bio)
        writer.name("display_name")
        nullableStringAdapter.toJson(writer, value.displayName)
        writer.endObject()
    }
}
