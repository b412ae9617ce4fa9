/*
 * A single user found by search; isBot defaults to false when it is not given.
 */
package ru.bridelio.flowchat.data

data class ChatSearchUserUi(
    val userHash: String,
    val username: String,
    val name: String,
    val avatarLetters: String,
    val avatarColor: String,
    val avatarUrl: String,
    val isOnline: Boolean,
    val isBot: Boolean = false,
)
