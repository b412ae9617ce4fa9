/*
 * Reads and writes FeedNotificationDto as JSON objects with snake_case keys. fromJson matches each
 * key against options, decodes it with a type-shared adapter and clears that field's bit in mask.
 * If every key was seen it calls the primary constructor; otherwise it passes the mask to Kotlin's
 * synthetic defaults constructor, which is looked up once by reflection and cached in
 * constructorRef. toJson writes the nine properties back in the same key order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [FeedNotificationDto].
 */
class FeedNotificationDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FeedNotificationDto>() {
    /**
     * The positions in this list are the cases of selectName in fromJson, so reordering it
     * requires renumbering those branches and their mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "type",
        "actor_name",
        "actor_is_moderator",
        "actor_is_premium",
        "post_hash",
        "preview",
        "read",
        "created_at",
    )
    /**
     * Each adapter serves every property of its type, and booleanAdapter is requested for the
     * primitive boolean type.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "id")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "type")
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "actorIsModerator")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "createdAt")

    /**
     * Filled lazily on the first object with missing keys and volatile so other threads see it; a
     * race only repeats an equivalent lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FeedNotificationDto>? = null

    override fun fromJson(reader: JsonReader): FeedNotificationDto {
        var id: Int? = 0
        var type: String? = null
        var actorName: String? = null
        var actorIsModerator: Boolean? = false
        var actorIsPremium: Boolean? = false
        var postHash: String? = null
        var preview: String? = null
        var read: Boolean? = false
        var createdAt: String? = null
        // Bit n stands for the nth key in options. All bits start set, meaning "use the default",
        // and reading a key clears its bit.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a non-null property throws, naming both the Kotlin property and
                // the JSON key.
                0 -> { id = intAdapter.fromJson(reader); if (id == null) throw Util.unexpectedNull("id", "id", reader); mask = mask and 0x01.inv() }
                1 -> { type = stringAdapter.fromJson(reader); if (type == null) throw Util.unexpectedNull("type", "type", reader); mask = mask and 0x02.inv() }
                2 -> { actorName = stringAdapter.fromJson(reader); if (actorName == null) throw Util.unexpectedNull("actorName", "actor_name", reader); mask = mask and 0x04.inv() }
                3 -> { actorIsModerator = booleanAdapter.fromJson(reader); if (actorIsModerator == null) throw Util.unexpectedNull("actorIsModerator", "actor_is_moderator", reader); mask = mask and 0x08.inv() }
                4 -> { actorIsPremium = booleanAdapter.fromJson(reader); if (actorIsPremium == null) throw Util.unexpectedNull("actorIsPremium", "actor_is_premium", reader); mask = mask and 0x10.inv() }
                5 -> { postHash = stringAdapter.fromJson(reader); if (postHash == null) throw Util.unexpectedNull("postHash", "post_hash", reader); mask = mask and 0x20.inv() }
                6 -> { preview = stringAdapter.fromJson(reader); if (preview == null) throw Util.unexpectedNull("preview", "preview", reader); mask = mask and 0x40.inv() }
                7 -> { read = booleanAdapter.fromJson(reader); if (read == null) throw Util.unexpectedNull("read", "read", reader); mask = mask and 0x80.inv() }
                // created_at accepts null, and an explicit null still clears its bit, which
                // matches its null default.
                8 -> { createdAt = nullableStringAdapter.fromJson(reader); mask = mask and 0x100.inv() }
            }
        }
        reader.endObject()
        // Clearing all nine bits from -1 leaves -512 (-1 and not 0x1FF), so this branch runs only
        // when every key appeared.
        if (mask == -512) {
            return FeedNotificationDto(
                id!!,
                type!!,
                actorName!!,
                actorIsModerator!!,
                actorIsPremium!!,
                postHash!!,
                preview!!,
                read!!,
                createdAt,
            )
        }
        // For example, JSON with only id and type leaves the mask at -4, so the other seven
        // properties take their declared defaults through this constructor.
        var ctor = constructorRef
        if (ctor == null) {
            ctor = FeedNotificationDto::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            constructorRef = ctor
        }
        // The arguments are the nine values, the mask whose set bits select defaults, and null for
        // the marker; placeholder values at set bits are ignored.
        return ctor.newInstance(
            id,
            type,
            actorName,
            actorIsModerator,
            actorIsPremium,
            postHash,
            preview,
            read,
            createdAt,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: FeedNotificationDto?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every property is written, in the same order as options.
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("actor_name")
        stringAdapter.toJson(writer, value_.actorName)
        writer.name("actor_is_moderator")
        booleanAdapter.toJson(writer, value_.actorIsModerator)
        writer.name("actor_is_premium")
        booleanAdapter.toJson(writer, value_.actorIsPremium)
        writer.name("post_hash")
        stringAdapter.toJson(writer, value_.postHash)
        writer.name("preview")
        stringAdapter.toJson(writer, value_.preview)
        writer.name("read")
        booleanAdapter.toJson(writer, value_.read)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }

    /**
     * 41 is the exact length of the label, so the builder never has to grow.
     */
    override fun toString(): String = StringBuilder(41).append("GeneratedJsonAdapter(FeedNotificationDto)").toString()
}
