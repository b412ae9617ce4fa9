/*
 * Binds one search group to a click callback, giving a no-argument action that passes that group
 * on.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatSearchGroupUi

private class GroupClickAction(
    private val onGroupClick: (ChatSearchGroupUi) -> Unit,
    private val group: ChatSearchGroupUi,
) : () -> Unit {
    override fun invoke() {
        onGroupClick(group)
    }
}
