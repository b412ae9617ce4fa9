/*
 * Immutable role and status flags; every Boolean defaults to false and role defaults to "member".
 */
package ru.bridelio.flowchat.data

data class GroupViewerUi(
    val role: String = "member",
    val isOwner: Boolean = false,
    val isAdmin: Boolean = false,
    val isMuted: Boolean = false,
    val isBanned: Boolean = false,
    val permissions: AdminPermissionsUi = AdminPermissionsUi(),
)
