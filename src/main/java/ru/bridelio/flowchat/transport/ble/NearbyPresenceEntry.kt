/*
 * Holds one presence record for a nearby node, with defaults for optional profile fields and a
 * creation-time last-seen timestamp.
 */
package ru.bridelio.flowchat.transport.ble

data class NearbyPresenceEntry(
    val nodeId: String,
    val userHash: String,
    val displayName: String = "",
    val username: String = "",
    val hopCount: Int,
    val internetAvailable: Boolean = false,
    val profileVersion: Int = 0,
    val avatarHash: String = "",
    val profileVisibility: String = "VISIBLE",
    val lastSeenMs: Long = System.currentTimeMillis(),
)
