/*
 * Converts FeedProfileDto to and from a JSON object that has one snake_case key per property.
 * fromJson matches each key against options, reads the value with a shared type adapter and clears
 * that key's bit in a presence mask. If every key was seen, it calls the constructor directly.
 * Otherwise it passes the mask to the defaults constructor, which it looks up by reflection and
 * caches in constructorRef, so absent keys take the DTO's defaults. toJson writes all fourteen
 * keys back under the same names.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedProfileDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FeedProfileDto>() {
    /**
     * selectName returns a key's position in this list, so "user_hash" is 0 and "dm_filter" is 13.
     * That index picks the branch in fromJson and the mask bit 1 shl index, so reordering keys
     * here means renumbering both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_hash",
        "username", "display_name", "bio", "avatar_color", "avatar_url", "posts_count",
        "followers_count", "following_count", "is_moderator", "is_self", "is_following",
        "follows_available", "dm_filter")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userHash")

    /**
     * Built from the same String type as stringAdapter; only its callers differ, keeping a null
     * result instead of throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "avatarColor")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "postsCount")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "isModerator")

    /**
     * Looked up on the first decode that misses a key, then reused. Two threads racing here may
     * both do the lookup, which only repeats the same work.
     */
    @Volatile
    private var constructorRef: Constructor<FeedProfileDto>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("FeedProfileDto").append(')')
        }

    override fun fromJson(reader: JsonReader): FeedProfileDto {
        var userHash: String? = null
        var username: String? = null
        var displayName: String? = null
        var bio: String? = null
        var avatarColor: String? = null
        var avatarUrl: String? = null
        var postsCount: Int = 0
        var followersCount: Int = 0
        var followingCount: Int = 0
        var isModerator: Boolean = false
        var isSelf: Boolean = false
        var isFollowing: Boolean = false
        var followsAvailable: Boolean = false
        var dmFilter: Int = 0
        // Presence mask that starts with every bit set; each read clears bit 1 shl index, so a bit
        // still set in 0..13 marks a key that never appeared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again and overwrites the earlier value; its bit is already
            // clear, so the mask does not change.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are consumed together with their values, so extra fields in the
                    // payload are ignored.
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a non-null property throws the error built by
                    // Util.unexpectedNull, which names both the Kotlin property and the JSON key.
                    userHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userHash",
                            "user_hash", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
                            "display_name", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    bio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bio",
                            "bio", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // An explicit null still clears bit 16, so the DTO receives null rather than
                    // its own default for avatarColor.
                    avatarColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    avatarUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("avatarUrl",
                            "avatar_url", reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    postsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postsCount",
                            "posts_count", reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    followersCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followersCount",
                            "followers_count", reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    followingCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followingCount",
                            "following_count", reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    isModerator = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isModerator",
                            "is_moderator", reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    isSelf = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSelf",
                            "is_self", reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    isFollowing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFollowing",
                            "is_following", reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    followsAvailable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followsAvailable",
                            "follows_available", reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    dmFilter = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dmFilter",
                            "dm_filter", reader)
                    mask0 = mask0 and 8192.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffc000 is -1 with its low 14 bits cleared, so this holds only when all fourteen keys
        // were read. For example, a payload without dm_filter leaves bit 13 (8192) set, giving
        // 0xffffe000, so decoding takes the reflective branch and dmFilter gets its default. The
        // String casts here cannot fail, because each of those keys was read and null-checked.
        if (mask0 == 0xffffc000.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return FeedProfileDto(
                userHash = userHash as String,
                username = username as String,
                displayName = displayName as String,
                bio = bio as String,
                avatarColor = avatarColor,
                avatarUrl = avatarUrl as String,
                postsCount = postsCount,
                followersCount = followersCount,
                followingCount = followingCount,
                isModerator = isModerator,
                isSelf = isSelf,
                isFollowing = isFollowing,
                followsAvailable = followsAvailable,
                dmFilter = dmFilter
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?:
                FeedProfileDto::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Cached for later decodes. The parameter types are the fourteen property
                    // types, then the int mask, then the marker type.
                    this.constructorRef = it
                }
            // Arguments follow the declared types: first the fourteen values, then mask0, which
            // marks the ones the constructor replaces with defaults, then null for the marker. The
            // placeholder null, 0 or false of an absent key is never used.
            return constructor.newInstance(
                userHash,
                username,
                displayName,
                bio,
                avatarColor,
                avatarUrl,
                postsCount,
                followersCount,
                followingCount,
                isModerator,
                isSelf,
                isFollowing,
                followsAvailable,
                dmFilter,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FeedProfileDto?) {
        // Only a non-null DTO can be written; a nullable reference needs the nullSafe wrapper
        // named in the message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written on each call under the key names fromJson reads, so a written
        // object decodes back through the direct-constructor branch.
        writer.beginObject()
        writer.name("user_hash")
        stringAdapter.toJson(writer, value_.userHash)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("display_name")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("bio")
        stringAdapter.toJson(writer, value_.bio)
        writer.name("avatar_color")
        nullableStringAdapter.toJson(writer, value_.avatarColor)
        writer.name("avatar_url")
        stringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("posts_count")
        intAdapter.toJson(writer, value_.postsCount)
        writer.name("followers_count")
        intAdapter.toJson(writer, value_.followersCount)
        writer.name("following_count")
        intAdapter.toJson(writer, value_.followingCount)
        writer.name("is_moderator")
        booleanAdapter.toJson(writer, value_.isModerator)
        writer.name("is_self")
        booleanAdapter.toJson(writer, value_.isSelf)
        writer.name("is_following")
        booleanAdapter.toJson(writer, value_.isFollowing)
        writer.name("follows_available")
        booleanAdapter.toJson(writer, value_.followsAvailable)
        writer.name("dm_filter")
        intAdapter.toJson(writer, value_.dmFilter)
        writer.endObject()
    }
}
