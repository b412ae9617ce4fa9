/*
 * Holds a user's id, hash, names and email together with two session strings.
 */
package ru.bridelio.flowchat.data

data class SavedSession(
    val userId: Int,
    val userHash: String,
    val userName: String,
    val username: String,
    val email: String,
    val fcSession: String,
    val secureSession: String,
)
