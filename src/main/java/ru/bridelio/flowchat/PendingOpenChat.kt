package ru.bridelio.flowchat

/**
 * Pairs a chat hash with a Long id, compared field by field as a data class.
 */
internal data class PendingOpenChat(
    val hash: String,
    val id: Long,
)
