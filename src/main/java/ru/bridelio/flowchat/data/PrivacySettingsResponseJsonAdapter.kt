/*
 * Converts PrivacySettingsResponse to and from JSON through Moshi. Reading matches each key
 * against a fixed option list, hands values to per-type adapters, skips unknown keys, and records
 * in a bitmask which of the seven keys appeared. When every key was present it calls the primary
 * constructor directly. Otherwise it looks up the Kotlin defaults constructor by reflection once,
 * caches it, and passes the mask so that missing properties get their declared defaults. Writing
 * emits all seven keys in the same fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Adapter for [PrivacySettingsResponse].
 */
@Suppress(
    "ktlint",
    "DEPRECATION",
    "DEPRECATION_ERROR",
)
class PrivacySettingsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrivacySettingsResponse>() {
    /**
     * Index order here is what the when branches in fromJson depend on: 0 is "ok" and 6 is
     * "findable_by_phone". Reordering this list means renumbering those branches and their mask
     * bits as well.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "dm_filter",
        "profile_bio_visibility", "profile_avatar_visibility", "profile_posts_visibility",
        "findable_by_phone")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

    /**
     * One Int adapter is shared by all five integer settings.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "dmFilter")

    @Volatile
    private var constructorRef: Constructor<PrivacySettingsResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PrivacySettingsResponse)"

    override fun fromJson(reader: JsonReader): PrivacySettingsResponse {
        var ok: Boolean? = null
        var error: String? = null
        var dmFilter: Int? = 0
        var profileBioVisibility: Int? = 0
        var profileAvatarVisibility: Int? = 0
        var profilePostsVisibility: Int? = 0
        var findableByPhone: Int? = 0
        // Starts with all bits set, and reading key n clears bit n, so a set bit among the low
        // seven later means that property was absent. Example: if only "ok" and "dm_filter" are
        // present, the mask ends as 0xfffffffa.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value must be consumed so that the reader is left at
                    // the next key.
                    reader.skipValue()
                }
                0 -> {
                    ok = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit null for an integer setting is rejected with an error naming
                    // both the property and its JSON key, rather than falling back to the default
                    // 0.
                    dmFilter = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dmFilter", "dm_filter", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    profileBioVisibility = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("profileBioVisibility",
                    "profile_bio_visibility", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    profileAvatarVisibility = intAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("profileAvatarVisibility", "profile_avatar_visibility", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    profilePostsVisibility = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("profilePostsVisibility",
                    "profile_posts_visibility", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    findableByPhone = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("findableByPhone",
                    "findable_by_phone", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // 0xffffff80 has bits 0 through 6 all clear, which means all seven keys were seen, so the
        // non-null assertions below cannot fail. A repeated key simply overwrites the earlier
        // value.
        if (mask == 0xffffff80.toInt()) {
            return PrivacySettingsResponse(
                ok = ok,
                error = error,
                dmFilter = dmFilter!!,
                profileBioVisibility = profileBioVisibility!!,
                profileAvatarVisibility = profileAvatarVisibility!!,
                profilePostsVisibility = profilePostsVisibility!!,
                findableByPhone = findableByPhone!!
            )
        } else {
            // The parameter list matches the defaults constructor: the seven properties, then one
            // Int mask covering them, then the marker type.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PrivacySettingsResponse> = this.constructorRef ?: PrivacySettingsResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaObjectType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The constructor uses the declared default for each property whose mask bit is still
            // set, and the passed value otherwise. In the 0xfffffffa example, error becomes null
            // and the other four settings become 0.
            return localConstructor.newInstance(ok, error, dmFilter,
                    profileBioVisibility,
                    profileAvatarVisibility,
                    profilePostsVisibility,
                    findableByPhone,
                    mask,
                    null)
        }
    }

    /**
     * A null root value is refused here. All seven keys are written every time, and a null ok or
     * error is handed to the nullable adapters.
     */
    override fun toJson(writer: JsonWriter, value_: PrivacySettingsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        nullableBooleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("dm_filter")
        intAdapter.toJson(writer, value_.dmFilter)
        writer.name("profile_bio_visibility")
        intAdapter.toJson(writer, value_.profileBioVisibility)
        writer.name("profile_avatar_visibility")
        intAdapter.toJson(writer, value_.profileAvatarVisibility)
        writer.name("profile_posts_visibility")
        intAdapter.toJson(writer, value_.profilePostsVisibility)
        writer.name("findable_by_phone")
        intAdapter.toJson(writer, value_.findableByPhone)
        writer.endObject()
    }
}
