/*
 * Adapts a kick callback into a no-argument action that passes this member's userHash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GroupMemberUi

private class KickMemberAction(
    private val onKickMember: (String) -> Unit,
    private val member: GroupMemberUi,
) : () -> Unit {
    override fun invoke() {
        onKickMember(member.userHash)
    }
}
