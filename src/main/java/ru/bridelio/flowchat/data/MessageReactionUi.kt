/*
 * Immutable value pairing an emoji with a count and a reactedByMe flag.
 */
package ru.bridelio.flowchat.data

data class MessageReactionUi(
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean,
)
