/*
 * Converts UserSessionDto to and from JSON objects with Moshi, mapping snake_case keys such as
 * user_agent onto the Kotlin properties. fromJson reads keys in any order into locals and records
 * in a bit mask which defaulted properties were present. It then builds the object through the
 * plain constructor, or through the defaults-aware constructor found by reflection and cached in
 * constructorRef when some keys were absent. toJson writes all twelve keys in a fixed order
 * through the int, boolean and nullable string adapters.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class UserSessionDtoJsonAdapter(moshi: Moshi) : JsonAdapter<UserSessionDto>() {
  /**
   * Positions in this list are the indexes selectName returns, so they must stay in step with the
   * when branches in fromJson; reordering one without the other would put values into the wrong
   * properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "current", "user_agent",
      "ip", "device_name", "last_seen_at", "created_at", "kind", "browser", "display_title",
      "display_subtitle", "icon")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "current")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "userAgent")

  @Volatile
  private var constructorRef: Constructor<UserSessionDto>? = null

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("UserSessionDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): UserSessionDto {
    var id: Int? = null
    var current: Boolean? = false
    var userAgent: String? = null
    var ip: String? = null
    var deviceName: String? = null
    var lastSeenAt: String? = null
    var createdAt: String? = null
    var kind: String? = null
    var browser: String? = null
    var displayTitle: String? = null
    var displaySubtitle: String? = null
    var icon: String? = null
    // Bit i stands for constructor parameter i. -1 sets every bit, and each present key with a
    // default clears its bit: current clears bit 1 (0xfffffffd) and icon clears bit 11
    // (0xfffff7ff). Bit 0 (id) has no default and is never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for id throws here, while a missing id is only caught after the
        // loop.
        0 -> {
          // id: NonNull
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          // current: NonNull
          current = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("current",
              "current", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // For the string properties an explicit null still clears the bit, so it counts as present
        // and stays null rather than taking the default.
        2 -> {
          // userAgent: Nullable
          userAgent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // ip: Nullable
          ip = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // deviceName: Nullable
          deviceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // lastSeenAt: Nullable
          lastSeenAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // createdAt: Nullable
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // kind: Nullable
          kind = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // browser: Nullable
          browser = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // displayTitle: Nullable
          displayTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          // displaySubtitle: Nullable
          displaySubtitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          // icon: Nullable
          icon = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown key and its whole value, including any nested object or array, are
          // discarded, so extra server fields are ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff001 means bits 1 to 11 are all cleared, so every defaulted key was present. With only
    // id and current in the JSON, mask0 is 0xfffffffd, which fails this test and takes the
    // reflective path.
    if (mask0 == 0xfffff001.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return UserSessionDto(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          current = current!!,
          userAgent = userAgent,
          ip = ip,
          deviceName = deviceName,
          lastSeenAt = lastSeenAt,
          createdAt = createdAt,
          kind = kind,
          browser = browser,
          displayTitle = displayTitle,
          displaySubtitle = displaySubtitle,
          icon = icon
      )
    }
    // Reflectively invoke the synthetic defaults constructor, which takes 2 extra parameters:
    // an `Int` for the mask, and a `DefaultConstructorMarker`
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<UserSessionDto> = this.constructorRef ?:
        UserSessionDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
    }
    // The set bits in mask0 tell the constructor which parameters to replace with their declared
    // defaults, so the nulls passed for absent keys are ignored; the final null fills the marker
    // parameter.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        current,
        userAgent,
        ip,
        deviceName,
        lastSeenAt,
        createdAt,
        kind,
        browser,
        displayTitle,
        displaySubtitle,
        icon,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: UserSessionDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("current")
    booleanAdapter.toJson(writer, value.current)
    writer.name("user_agent")
    nullableStringAdapter.toJson(writer, value.userAgent)
    writer.name("ip")
    nullableStringAdapter.toJson(writer, value.ip)
    writer.name("device_name")
    nullableStringAdapter.toJson(writer, value.deviceName)
    writer.name("last_seen_at")
    nullableStringAdapter.toJson(writer, value.lastSeenAt)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value.createdAt)
    writer.name("kind")
    nullableStringAdapter.toJson(writer, value.kind)
    writer.name("browser")
    nullableStringAdapter.toJson(writer, value.browser)
    writer.name("display_title")
    nullableStringAdapter.toJson(writer, value.displayTitle)
    writer.name("display_subtitle")
    nullableStringAdapter.toJson(writer, value.displaySubtitle)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, value.icon)
    writer.endObject()
  }
}
