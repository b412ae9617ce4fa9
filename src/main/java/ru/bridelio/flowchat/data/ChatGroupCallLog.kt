/*
 * Pairs a group call action string with a byName string.
 */
package ru.bridelio.flowchat.data

data class ChatGroupCallLog(
    val action: String,
    val byName: String,
)
