/*
 * Holds a peer's cached profile fields, defaulting to empty strings, zero versions, VISIBLE and
 * the creation time.
 */
package ru.bridelio.flowchat.transport.ble

data class CachedUserProfile(
    val userId: String,
    val displayName: String = "",
    val username: String = "",
    val description: String = "",
    val avatarPath: String = "",
    val profileVersion: Int = 0,
    val avatarVersion: Int = 0,
    val avatarHash: String = "",
    val profileVisibility: String = "VISIBLE",
    val updatedAtMs: Long = System.currentTimeMillis()
)
