/*
 * Draws the owner as a non-clickable admin row inside a lazy list item.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import ru.bridelio.flowchat.data.GroupAdminUi

class AdminsListContent(private val owner: GroupAdminUi?, private val admins: List<GroupAdminUi>, private val isOwner: Boolean, private val canTransfer: Boolean, private val onAdminClick: ((GroupAdminUi) -> Unit)?, private val onTransferOwnershipClick: (() -> Unit)?) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Fills a lazy list by passing every captured admin-screen argument, with the receiving
        // LazyListScope last, to channelAdminsScreenList; the callbacks may be null and are
        // forwarded unchanged.
        channelAdminsScreenList(
            owner,
            admins,
            isOwner,
            canTransfer,
            onAdminClick,
            onTransferOwnershipClick,
            scope
        )
    }
}
