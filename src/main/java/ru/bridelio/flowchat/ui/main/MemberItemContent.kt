/*
 * Builds the lazy list item at a given index by drawing a pick row for that member; a tap reports
 * the member.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.GroupMemberUi

class MemberItemContent(private val items: List<GroupMemberUi>, private val onPickNewAdminCandidate: (GroupMemberUi) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // get throws on an out-of-range index, so items must match the list's item count.
        val member = items.get(index)
        // The member's avatar field fills the handle parameter. The click object is rebuilt only
        // when the callback or the member changes.
        MemberPickRow(
            name = member.name,
            handle = member.avatar,
            color = member.avatarColor,
            avatarUrl = member.avatarUrl,
            onClick = remember(onPickNewAdminCandidate, member) { MemberPickClick(onPickNewAdminCandidate, member) }
        )
    }
}
