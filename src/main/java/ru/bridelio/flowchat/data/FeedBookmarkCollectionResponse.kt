/*
 * Wraps a collection reply: success flag, collection and error text, all defaulting to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedBookmarkCollectionResponse(
  val ok: Boolean? = null,
  val collection: FeedBookmarkCollectionDto? = null,
  val error: String? = null,
)
