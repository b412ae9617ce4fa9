/*
 * A click action that writes the chosen admin into the shared state as the ownership-transfer
 * target to confirm.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.GroupAdminUi

internal class TransferConfirmClick(private val admin: GroupAdminUi, private val transferConfirmTarget: MutableState<GroupAdminUi?>) : Function0<Unit> {
    override fun invoke() {
        transferConfirmTarget.value = admin
    }
}
