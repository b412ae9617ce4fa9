package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatForwardItemContent(
    private val items: List<ru.bridelio.flowchat.data.ChatListItemUi>,
    private val onPickChat: (ru.bridelio.flowchat.data.ChatListItemUi) -> Unit,
    private val selectionModeDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val ui = items[index]
        // Keyed on ui and onPickChat; the delegates are not keys, so the instances first seen stay
        // captured.
        val onActivate =
            remember(ui, onPickChat) {
                ChatForwardPickAction(ui, onPickChat, selectionModeDelegate, selectedDelegate)
            }
        val onLongActivate =
            remember(ui) {
                ChatForwardSelectAction(ui, selectionModeDelegate, selectedDelegate)
            }
        // Reading this state recomposes the row when selection mode toggles; outside it no
        // override is passed.
        val mark: (@Composable () -> Unit)? =
            if (selectionModeDelegate.value) {
                { ChatForwardMarkContent(ui = ui, selectedDelegate = selectedDelegate) }
            } else {
                null
            }
        ChatListRow(
            ui = ui,
            showTrailing = false,
            onActivate = onActivate,
            onLongActivate = onLongActivate,
            trailingOverride = mark,
        )
    }
}
