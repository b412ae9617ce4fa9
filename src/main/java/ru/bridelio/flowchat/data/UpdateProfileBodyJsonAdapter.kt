/*
 * Converts UpdateProfileBody to and from JSON with the keys first_name, last_name, username and
 * bio, all through one String adapter. fromJson rejects an explicit null for any key and a missing
 * first_name, last_name or username. A missing bio leaves its mask bit set, so the reflective
 * constructor supplies the class default. toJson writes all four keys.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateProfileBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UpdateProfileBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("first_name", "last_name",
            "username", "bio")

    /**
     * Used for all four properties; a null result is reported through Util.unexpectedNull at each
     * branch, naming both the property and the JSON key.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "firstName")

    @Volatile
    private var constructorRef: Constructor<UpdateProfileBody>? = null
    
    override fun toString(): String = "GeneratedJsonAdapter(UpdateProfileBody)"
    
    override fun fromJson(reader: JsonReader): UpdateProfileBody {
        var firstName: String? = null
        var lastName: String? = null
        var username: String? = null
        var bio: String? = null
        // Only bio has a default, so the mask either stays -1 or becomes 0xfffffff7 once bio is
        // read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    firstName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstName",
                            "first_name", reader)
                }
                1 -> {
                    lastName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastName",
                            "last_name", reader)
                }
                2 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                }
                3 -> {
                    bio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bio", "bio",
                            reader)
                    // Assigned outright rather than cleared bit by bit, because bit 3 for bio is
                    // the only one that matters.
                    mask = 0xfffffff7.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Taking this branch means bio was read non-null, which is what makes the bio!! below
        // hold.
        if (mask == 0xfffffff7.toInt()) {
            return UpdateProfileBody(
                firstName = firstName ?: throw Util.missingProperty("firstName", "first_name", reader),
                lastName = lastName ?: throw Util.missingProperty("lastName", "last_name", reader),
                username = username ?: throw Util.missingProperty("username", "username", reader),
                bio = bio!!
            )
        } else {
            // Reached when bio is absent: bio is passed as null and mask -1 keeps bit 3 set, so
            // the constructor substitutes the default empty string.
            val localConstructor: Constructor<UpdateProfileBody> = this.constructorRef ?:
                    UpdateProfileBody::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                firstName ?: throw Util.missingProperty("firstName", "first_name", reader),
                lastName ?: throw Util.missingProperty("lastName", "last_name", reader),
                username ?: throw Util.missingProperty("username", "username", reader),
                bio,
                mask,
                null
            )
        }
    }
    
    override fun toJson(writer: JsonWriter, value_: UpdateProfileBody?) {
        // A null value is rejected here; writing nulls is left to a nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("first_name")
        stringAdapter.toJson(writer, value_.firstName)
        writer.name("last_name")
        stringAdapter.toJson(writer, value_.lastName)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("bio")
        stringAdapter.toJson(writer, value_.bio)
        writer.endObject()
    }
}
