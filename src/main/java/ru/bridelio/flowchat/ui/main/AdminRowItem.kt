package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.GroupAdminUi

internal class AdminRowItem(private val owner: GroupAdminUi) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The owner row is never a transfer target, and its click is a remembered no-op, so the
        // lambda stays the same across recompositions.
        AdminRow(
            admin = owner,
            clickable = false,
            onClick = remember { {} }
        )
    }
}
