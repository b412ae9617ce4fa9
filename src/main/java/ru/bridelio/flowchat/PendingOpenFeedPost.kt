package ru.bridelio.flowchat

/**
 * Data class equality compares both fields, so requestId distinguishes otherwise equal requests.
 */
data class PendingOpenFeedPost(
    val postHash: String,
    val requestId: Long,
)
