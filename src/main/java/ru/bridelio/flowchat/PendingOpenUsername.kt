package ru.bridelio.flowchat

/**
 * msgId is optional and defaults to empty; equality compares all three fields.
 */
data class PendingOpenUsername(
    val username: String,
    val requestId: Long,
    val msgId: String = "",
)
