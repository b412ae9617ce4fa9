/*
 * Holds the text and photo URLs forwarded from one message.
 */
package ru.bridelio.flowchat.data

data class ChatForwardPayload(
    val text: String,
    val photoUrls: List<String>,
)
