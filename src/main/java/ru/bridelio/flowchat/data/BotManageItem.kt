/*
 * Immutable record of one bot's id, hash, names, description and avatar.
 */
package ru.bridelio.flowchat.data

data class BotManageItem(
    val id: Int,
    val userHash: String,
    val username: String,
    val displayName: String,
    val description: String,
    val avatarUrl: String,
)
