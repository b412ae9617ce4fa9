/*
 * Pairs a permission's label and hint resources with a getter and a setter returning updated
 * AdminPermissionsUi.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AdminPermissionsUi

internal data class PermField(
    val labelRes: Int,
    val hintRes: Int,
    val get: (AdminPermissionsUi) -> Boolean,
    val set: (AdminPermissionsUi, Boolean) -> AdminPermissionsUi,
)
