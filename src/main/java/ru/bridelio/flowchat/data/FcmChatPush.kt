/*
 * Holds one chat push payload after FcmDataMessage.parse has trimmed it and filled defaults.
 */
package ru.bridelio.flowchat.data

internal data class FcmChatPush(
    val type: String,
    val chatHash: String,
    val messageId: String,
    val senderHash: String,
    val title: String,
    val body: String,
    val tag: String,
    val url: String,
)
