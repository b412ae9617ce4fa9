/*
 * Converts PrivacyUpdateBody to and from JSON through Moshi, with five nullable integer
 * properties. fromJson sends each known key to one shared nullable Int adapter, skips unknown
 * keys, and tracks which keys it has seen in a bitmask. If all five appeared, it calls the primary
 * constructor. Otherwise it caches and invokes the Kotlin defaults constructor, passing the mask.
 * toJson writes the five keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Adapter for [PrivacyUpdateBody].
 */
@Suppress(
    "ktlint",
    "DEPRECATION",
    "DEPRECATION_ERROR",
)
class PrivacyUpdateBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrivacyUpdateBody>() {
    /**
     * Positions 0 to 4 here select the when branches and mask bits 0 to 4 in fromJson, so any
     * change to the order must be made in all three places.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("dm_filter", "profile_bio_visibility",
        "profile_avatar_visibility", "profile_posts_visibility", "findable_by_phone")

    /**
     * The boxed Int type lets this single adapter return null for a JSON null, which is stored as
     * it is rather than rejected.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "dmFilter")

    @Volatile
    private var constructorRef: Constructor<PrivacyUpdateBody>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PrivacyUpdateBody)"

    override fun fromJson(reader: JsonReader): PrivacyUpdateBody {
        // All locals start as null, the same value as the declared defaults.
        var dmFilter: Int? = null
        var profileBioVisibility: Int? = null
        var profileAvatarVisibility: Int? = null
        var profilePostsVisibility: Int? = null
        var findableByPhone: Int? = null
        // Bit n is cleared when key n is read, even when its value is JSON null, so whether a key
        // was present is tracked apart from its value.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    dmFilter = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    profileBioVisibility = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    profileAvatarVisibility = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    profilePostsVisibility = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    findableByPhone = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // 0xffffffe0 has bits 0 to 4 clear, meaning every key was present. Example: a body with
        // only "dm_filter" ends at 0xfffffffe and takes the reflective path.
        if (mask == 0xffffffe0.toInt()) {
            return PrivacyUpdateBody(
                dmFilter = dmFilter,
                profileBioVisibility = profileBioVisibility,
                profileAvatarVisibility = profileAvatarVisibility,
                profilePostsVisibility = profilePostsVisibility,
                findableByPhone = findableByPhone
            )
        } else {
            // Five boxed Int properties are followed by a primitive Int mask and the marker,
            // matching the signature of the defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PrivacyUpdateBody> = this.constructorRef ?: PrivacyUpdateBody::class.java.getDeclaredConstructor(
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Each property whose mask bit is still set receives its declared default, null,
            // instead of the passed local.
            return localConstructor.newInstance(dmFilter, profileBioVisibility,
                    profileAvatarVisibility, profilePostsVisibility, findableByPhone, mask, null)
        }
    }

    /**
     * A null property is still handed to the nullable adapter, so whether its key is written as
     * null or dropped depends on the writer's null-serialization setting.
     */
    override fun toJson(writer: JsonWriter, value_: PrivacyUpdateBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dm_filter")
        nullableIntAdapter.toJson(writer, value_.dmFilter)
        writer.name("profile_bio_visibility")
        nullableIntAdapter.toJson(writer, value_.profileBioVisibility)
        writer.name("profile_avatar_visibility")
        nullableIntAdapter.toJson(writer, value_.profileAvatarVisibility)
        writer.name("profile_posts_visibility")
        nullableIntAdapter.toJson(writer, value_.profilePostsVisibility)
        writer.name("findable_by_phone")
        nullableIntAdapter.toJson(writer, value_.findableByPhone)
        writer.endObject()
    }
}
