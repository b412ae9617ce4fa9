/*
 * Reads and writes FollowUserDto as JSON, with one shared non-null string adapter for userHash,
 * username, displayName and avatarUrl and nullable adapters for avatarColor and isFollowing.
 * fromJson records in a bit mask which of the six keys appeared. An explicit JSON null for a
 * non-null string field raises an error instead of falling back to the empty default. If every key
 * appeared, the primary constructor is called directly; otherwise a defaults constructor, found by
 * reflection and cached in constructorRef, fills in the missing values.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FollowUserDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FollowUserDto>() {
    /**
     * The position in this list is both the index selectName returns and the bit index used for
     * the mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_hash", "username", "display_name",
        "avatar_color", "avatar_url", "is_following")

    /**
     * A single non-null String adapter serves all four required string fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userHash")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "avatarColor")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isFollowing")

    @Volatile
    private var constructorRef: Constructor<FollowUserDto>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("FollowUserDto").append(')')
    }

    override fun fromJson(reader: JsonReader): FollowUserDto {
        var userHash: String? = null
        var username: String? = null
        var displayName: String? = null
        var avatarColor: String? = null
        var avatarUrl: String? = null
        var isFollowing: Boolean? = null
        // Bits 1, 2, 4, 8, 16 and 32 map to the six keys in options order, and a cleared bit marks
        // a key read from JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A user_hash key that is present but null throws here; only a missing key
                    // falls back to the empty default.
                    userHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userHash", "user_hash", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "display_name", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    avatarColor = nullableStringAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    avatarUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("avatarUrl", "avatar_url", reader)
                    mask = mask and 16.inv()
                }
                5 -> {
                    isFollowing = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 32.inv()
                }
                -1 -> { // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC0 means all six low bits are cleared. For example, JSON lacking avatar_color
        // and is_following clears only 1+2+4+16, leaving 0xFFFFFFE8, and takes the
        // defaults-constructor path.
        return if (mask == 0xFFFFFFC0.toInt()) {
            FollowUserDto(
                userHash = userHash!!,
                username = username!!,
                displayName = displayName!!,
                avatarColor = avatarColor,
                avatarUrl = avatarUrl!!,
                isFollowing = isFollowing,
            )
        } else {
            // Resolved once and reused; its parameters are the six fields, the int mask and the
            // marker type.
            val localConstructor: Constructor<FollowUserDto> = this@FollowUserDtoJsonAdapter.constructorRef ?:
                FollowUserDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@FollowUserDtoJsonAdapter.constructorRef = it }
            // Absent required strings arrive here as null and become empty strings, because their
            // mask bits are still set.
            localConstructor.newInstance(
                userHash,
                username,
                displayName,
                avatarColor,
                avatarUrl,
                isFollowing,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FollowUserDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every key is written on each call, so a round trip turns a missing key into its default
        // value, written out explicitly.
        writer.beginObject()
        writer.name("user_hash")
        stringAdapter.toJson(writer, value_.userHash)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("display_name")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("avatar_color")
        nullableStringAdapter.toJson(writer, value_.avatarColor)
        writer.name("avatar_url")
        stringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("is_following")
        nullableBooleanAdapter.toJson(writer, value_.isFollowing)
        writer.endObject()
    }
}
