/*
 * Classifies a message in a run of same-sender neighbours via senderHash, using messages only for
 * its last index; senders A, A, B give First, Last, Single.
 */
@file:JvmName("MessengerBubbleShapeKt")

package ru.bridelio.flowchat.ui.components

fun messageGroupPosition(
    index: Int,
    messages: List<*>,
    senderHash: (Int) -> String,
): MessageGroupPosition {
    val sender = senderHash(index)
    val sameAbove = index > 0 && senderHash(index - 1) == sender
    val sameBelow = index < messages.lastIndex && senderHash(index + 1) == sender
    return when {
        !sameAbove && !sameBelow -> MessageGroupPosition.Single
        !sameAbove -> MessageGroupPosition.First
        !sameBelow -> MessageGroupPosition.Last
        else -> MessageGroupPosition.Middle
    }
}
