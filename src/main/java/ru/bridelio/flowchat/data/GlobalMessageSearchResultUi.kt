/*
 * Carries display-ready text and flags for one message search hit, including its chat and sender.
 */
package ru.bridelio.flowchat.data

data class GlobalMessageSearchResultUi(
    val messageHash: String,
    val chatHash: String,
    val chatName: String,
    val senderName: String,
    val snippet: String,
    val timeLabel: String,
    val isOutgoing: Boolean,
)
