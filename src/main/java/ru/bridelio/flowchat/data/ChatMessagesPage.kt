/*
 * One loaded slice of chat messages and whether more remain.
 */
package ru.bridelio.flowchat.data

data class ChatMessagesPage(
    val messages: List<ChatMessageUi>,
    val hasMore: Boolean,
)
