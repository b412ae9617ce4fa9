/*
 * Immutable value holding a user's hash, name, avatar display fields, isNew flag and
 * AdminPermissionsUi.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AdminPermissionsUi

data class AdminPermissionsTarget(
    val userHash: String,
    val name: String,
    val avatar: String,
    val avatarColor: String,
    val avatarUrl: String,
    val isNew: Boolean,
    val permissions: AdminPermissionsUi,
)
