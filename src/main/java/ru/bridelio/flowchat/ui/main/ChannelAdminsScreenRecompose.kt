/*
 * Holds every argument of one channelAdminsScreenContent call, including the changed and default
 * bit masks, so the same call can be made again later. Nothing is recomputed here; the data and
 * callbacks pass straight through.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupAdminUi
import ru.bridelio.flowchat.data.GroupInfoUi
import ru.bridelio.flowchat.data.GroupMemberUi

// Runs the screen again with the captured arguments when its recompose scope restarts.
class ChannelAdminsScreenRecompose(private val chat: ChatListItemUi, private val info: GroupInfoUi?, private val isAdmin: Boolean, private val admins: List<GroupAdminUi>, private val isOwner: Boolean, private val canTransfer: Boolean, private val onBackClick: (() -> Unit)?, private val onAddClick: (() -> Unit)?, private val onAdminClick: ((GroupAdminUi) -> Unit)?, private val onTransferOwnershipClick: (() -> Unit)?, private val onPickNewAdminCandidate: ((GroupMemberUi) -> Unit)?, private val onDismissPicker: (() -> Unit)?, private val onDismissTransfer: (() -> Unit)?, private val onConfirmTransfer: ((GroupAdminUi) -> Unit)?, private val changed: Int, private val default: Int) : Function2<Composer, Int, Unit> {
    /**
     * The composer and the int supplied by the caller go last. The changed and default masks are
     * reused exactly as they were captured, so the replay sees the same arguments as the first
     * call.
     */
    override fun invoke(composer: Composer, force: Int) {
        channelAdminsScreenContent(
            chat,
            info,
            isAdmin,
            admins,
            isOwner,
            canTransfer,
            onBackClick,
            onAddClick,
            onAdminClick,
            onTransferOwnershipClick,
            onPickNewAdminCandidate,
            onDismissPicker,
            onDismissTransfer,
            onConfirmTransfer,
            changed,
            default,
            composer,
            force
        )
    }
}
