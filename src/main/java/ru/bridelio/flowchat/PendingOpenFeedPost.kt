package ru.bridelio.flowchat

/**
 * Pairs a post hash with a Long id, compared field by field as a data class.
 */
internal data class PendingOpenFeedPost(
    val postHash: String,
    val id: Long,
)
