/*
 * Converts between JSON objects and DiscoverChannelDto using Moshi's streaming reader and writer.
 * Reading matches each key against a fixed option list and parses its value with one of four
 * shared type adapters. It also clears one bit in an int mask for each field found. When all ten
 * fields were seen, the data class constructor is called directly. Otherwise the Kotlin synthetic
 * defaults constructor is looked up by reflection, cached, and given the mask so that absent
 * fields take their declared defaults.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class DiscoverChannelDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<DiscoverChannelDto>() {
    /**
     * Order matters: selectName returns an index into this list, so position i must match branch i
     * in fromJson and bit i of the mask. Reordering one without the others puts values into the
     * wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "user_hash",
        "username",
        "display_name",
        "avatar_color",
        "avatar_url",
        "is_moderator",
        "bio",
        "followers_count",
        "post_count",
        "is_following",
    )

    /**
     * One adapter serves all five non-null String fields; the last argument names a property for
     * Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "userHash",
    )

    /**
     * Used only for avatarColor, the one field whose branch below accepts a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "avatarColor",
    )

    /**
     * Shared by isModerator and isFollowing; javaPrimitiveType requests the primitive boolean
     * adapter.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(),
        "isModerator",
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType,
        emptySet(),
        "followersCount",
    )

    /**
     * Filled on the first object that lacks some key. It is volatile so that a constructor stored
     * by one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<DiscoverChannelDto>? = null

    /**
     * The capacity of 40 fits the produced text exactly: 21 characters for the prefix and
     * parenthesis, 18 for the class name, and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DiscoverChannelDto").append(')')
    }

    /**
     * The reader must be positioned at the start of an object, because beginObject fails
     * otherwise.
     */
    override fun fromJson(reader: JsonReader): DiscoverChannelDto = reader.run {
        var userHash: String? = null
        var username: String? = null
        var displayName: String? = null
        var avatarColor: String? = null
        var avatarUrl: String? = null
        // These primitive starting values are placeholders. If the key is absent, its mask bit
        // stays set and the defaults constructor substitutes the declared default.
        var isModerator: Boolean = false
        var bio: String? = null
        var followersCount: Int = 0
        var postCount: Int = 0
        var isFollowing: Boolean = false
        // -1 has every bit set. Bits 0 to 9 track the ten fields in option order, and a cleared
        // bit means the value came from the JSON.
        var mask = -1
        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    // An explicit JSON null for a non-null field throws via unexpectedNull, naming
                    // both the property and the JSON key, instead of falling back to the default.
                    userHash = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("userHash", "user_hash", this)
                    mask = mask and (1 shl 0).inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("username", "username", this)
                    mask = mask and (1 shl 1).inv()
                }
                2 -> {
                    displayName = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "displayName", "display_name", this
                        )
                    mask = mask and (1 shl 2).inv()
                }
                3 -> {
                    // A null is accepted here and still clears bit 3, so the field counts as
                    // present.
                    avatarColor = nullableStringAdapter.fromJson(this)
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    avatarUrl = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "avatarUrl", "avatar_url", this
                        )
                    mask = mask and (1 shl 4).inv()
                }
                5 -> {
                    isModerator = booleanAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "isModerator", "is_moderator", this
                        )
                    mask = mask and (1 shl 5).inv()
                }
                6 -> {
                    bio = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("bio", "bio", this)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    followersCount = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "followersCount", "followers_count", this
                        )
                    mask = mask and (1 shl 7).inv()
                }
                8 -> {
                    postCount = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "postCount", "post_count", this
                        )
                    mask = mask and (1 shl 8).inv()
                }
                9 -> {
                    isFollowing = booleanAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "isFollowing", "is_following", this
                        )
                    mask = mask and (1 shl 9).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // The whole value of an unknown key is skipped, nested objects included, so
                    // extra fields do not stop parsing.
                    skipValue()
                }
            }
        }
        endObject()
        // 0xfffffc00 is -1 with the low ten bits cleared, meaning every key was seen. For example,
        // a payload lacking only bio leaves bit 6 set, so the mask is 0xfffffc40 and control takes
        // the reflective branch. A repeated key overwrites the earlier value; its bit is already
        // cleared.
        if (mask == 0xfffffc00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DiscoverChannelDto(
                userHash = userHash as String,
                username = username as String,
                displayName = displayName as String,
                avatarColor = avatarColor,
                avatarUrl = avatarUrl as String,
                isModerator = isModerator,
                bio = bio as String,
                followersCount = followersCount,
                postCount = postCount,
                isFollowing = isFollowing,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor, cached in `constructorRef`.
            val localConstructor: Constructor<DiscoverChannelDto> = this@DiscoverChannelDtoJsonAdapter
                .constructorRef ?:
            DiscoverChannelDto::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this@DiscoverChannelDtoJsonAdapter.constructorRef = it }
            // For each set mask bit, the constructor ignores the passed argument (null or a
            // placeholder) and evaluates the declared default. The direct-call casts above hold
            // because a bit is cleared only after a non-null value was stored.
            return localConstructor.newInstance(
                userHash,
                username,
                displayName,
                avatarColor,
                avatarUrl,
                isModerator,
                bio,
                followersCount,
                postCount,
                isFollowing,
                mask,
                /* DefaultConstructorMarker */ null,
            )
        }
    }

    /**
     * All ten keys are written in a fixed order, even when they equal their defaults. A null DTO
     * is rejected, so writing a nullable value needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: DiscoverChannelDto?): Unit = writer.run {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        beginObject()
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
        writer.name("is_moderator")
        booleanAdapter.toJson(writer, value_.isModerator)
        writer.name("bio")
        stringAdapter.toJson(writer, value_.bio)
        writer.name("followers_count")
        intAdapter.toJson(writer, value_.followersCount)
        writer.name("post_count")
        intAdapter.toJson(writer, value_.postCount)
        writer.name("is_following")
        booleanAdapter.toJson(writer, value_.isFollowing)
        endObject()
    }
}
