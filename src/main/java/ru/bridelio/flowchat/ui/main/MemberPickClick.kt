/*
 * Wraps one member and the pick callback into a no-argument click that reports that member.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GroupMemberUi

internal class MemberPickClick(private val onPickNewAdminCandidate: (GroupMemberUi) -> Unit, private val member: GroupMemberUi) : Function0<Unit> {
    override fun invoke() {
        onPickNewAdminCandidate(member)
    }
}
