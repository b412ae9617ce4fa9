package ru.bridelio.flowchat

/**
 * Data class equality compares both fields, so requestId distinguishes otherwise equal requests.
 */
data class PendingOpenChat(
    val chatId: String,
    val requestId: Long,
)
