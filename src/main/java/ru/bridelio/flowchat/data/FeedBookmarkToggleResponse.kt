/*
 * Holds a toggle reply: nullable ok and error, plus bookmarked defaulting to false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedBookmarkToggleResponse(
  val ok: Boolean? = null,
  val bookmarked: Boolean = false,
  val error: String? = null,
)
