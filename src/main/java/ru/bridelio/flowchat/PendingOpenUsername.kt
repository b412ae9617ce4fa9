package ru.bridelio.flowchat

/**
 * Carries a username with a Long id and an optional msgId that callers may leave out.
 */
internal data class PendingOpenUsername(
    val username: String,
    val id: Long,
    val msgId: String = "",
)
