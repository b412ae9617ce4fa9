/*
 * Converts FeedNotificationsResponse to and from a JSON object with the keys notifications,
 * unread_count and error. fromJson accepts keys in any order and skips unknown ones. It tracks
 * which keys it saw in a bitmask, and that mask decides whether the primary or the defaults
 * constructor builds the result. toJson writes all three keys in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeedNotificationsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeedNotificationsResponse>() {
  /**
   * The order of names here fixes the indices 0, 1 and 2 that selectName returns and fromJson
   * switches on; reordering it sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("notifications", "unread_count",
      "error")

  private val nullableListOfFeedNotificationDtoAdapter:
      JsonAdapter<List<FeedNotificationDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FeedNotificationDto::class.java), emptySet(), "notifications")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "unreadCount")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Caches the defaults constructor. Concurrent first calls may each look it up, and each stores
   * an equivalent value.
   */
  @Volatile
  private var constructorRef: Constructor<FeedNotificationsResponse>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("FeedNotificationsResponse").append(')')
      }

  override fun fromJson(reader: JsonReader): FeedNotificationsResponse {
    var notifications: List<FeedNotificationDto>? = null
    var unreadCount: Int = 0
    var error: String? = null
    // All bits start set. Bits 0, 1 and 2 are cleared when notifications, unread_count and error
    // are read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          notifications = nullableListOfFeedNotificationDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // An explicit JSON null for unread_count fails here instead of falling back to 0.
          unreadCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unreadCount",
              "unread_count", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three low bits were cleared, so every field was present and no defaults
    // are needed.
    if (mask0 == 0xfffffff8.toInt()) {
      return FeedNotificationsResponse(
        notifications = notifications,
        unreadCount = unreadCount,
        error = error,
      )
    }
    // Set bits tell this constructor which parameters take their defaults. For example, a body
    // with only unread_count leaves mask0 = 0xfffffffd, so notifications and error get their
    // defaults and unreadCount is passed as read.
    val localConstructor: Constructor<FeedNotificationsResponse> = this.constructorRef ?:
        FeedNotificationsResponse::class.java.getDeclaredConstructor(List::class.java,
        Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      notifications,
      unreadCount,
      error,
      mask0,
      null,
    )
  }

  override fun toJson(writer: JsonWriter, `value`: FeedNotificationsResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("notifications")
    nullableListOfFeedNotificationDtoAdapter.toJson(writer, value.notifications)
    writer.name("unread_count")
    intAdapter.toJson(writer, value.unreadCount)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
