/*
 * Carries the outcome of a username lookup: a user hash or error, plus optional chat or channel
 * details.
 */
package ru.bridelio.flowchat.data

data class ProfileByUsernameResult(
    val userHash: String?,
    val isSelf: Boolean,
    val error: String?,
    val kind: String = "user",
    val chatHash: String? = null,
    val groupName: String? = null,
    val isChannel: Boolean = false,
)
