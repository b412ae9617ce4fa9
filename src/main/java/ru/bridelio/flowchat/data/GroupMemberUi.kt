/*
 * Immutable value holder for one group member's display fields, with per-property equality
 * generated.
 */
package ru.bridelio.flowchat.data

data class GroupMemberUi(
    val userHash: String,
    val name: String,
    val avatar: String,
    val avatarColor: String,
    val avatarUrl: String,
    val isOnline: Boolean,
    val isSelf: Boolean,
    val role: String,
)
