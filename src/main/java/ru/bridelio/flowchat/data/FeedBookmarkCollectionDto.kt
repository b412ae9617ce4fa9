/*
 * Moshi model for a bookmark collection; missing keys decode as 0 or an empty string.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedBookmarkCollectionDto(
  val id: Int = 0,
  val name: String = "",
  val count: Int = 0,
)
