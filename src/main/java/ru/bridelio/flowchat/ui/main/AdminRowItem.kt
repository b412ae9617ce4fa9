package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.GroupAdminUi

internal class AdminRowItem(private val owner: GroupAdminUi) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The owner row is never a transfer target, and its click is a remembered no-op, so the
        // lambda stays the same across recompositions.
        AdminRow(
            admin = owner,
            isTransferTarget = false,
            onClick = remember { {} }
        )
    }
}
