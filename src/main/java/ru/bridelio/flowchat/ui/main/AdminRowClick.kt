/*
 * Wraps one admin and a click callback into a no-argument action that reports that admin.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GroupAdminUi

internal class AdminRowClick(private val onAdminClick: (GroupAdminUi) -> Unit, private val admin: GroupAdminUi) : Function0<Unit> {
    override fun invoke() {
        onAdminClick(admin)
    }
}
