/*
 * Immutable value pairing an integer bot id with its string token.
 */
package ru.bridelio.flowchat.data

data class BotCreateResult(val botId: Int, val token: String)
