/*
 * Holds display data for one group admin. isOwner is true only when role equals "owner".
 */
package ru.bridelio.flowchat.data

data class GroupAdminUi(
    val userHash: String,
    val name: String,
    val avatar: String,
    val avatarColor: String,
    val avatarUrl: String,
    val role: String,
    val permissions: AdminPermissionsUi
) {
    val isOwner: Boolean get() = role == "owner"
}
