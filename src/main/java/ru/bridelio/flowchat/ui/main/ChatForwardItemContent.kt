/*
 * Renders one row of a chat list used to pick a forward target, with a direct-pick mode and a
 * multi-select mode. The two MutableStates, selectionMode and selected, are shared by the row, its
 * tap and long-press actions and the trailing mark. The actions write these states and
 * recomposition reads them back. A long press turns selection on, after which a tap toggles the
 * chat's hash in the set instead of calling onPickChat.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Called once per visible index by the lazy list, so index must lie within items or items[index]
 * throws.
 */
internal class ChatForwardItemContent(
    private val items: List<ru.bridelio.flowchat.data.ChatListItemUi>,
    private val onPickChat: (ru.bridelio.flowchat.data.ChatListItemUi) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ui = items[index]
        // Keyed on ui and onPickChat; the two states are not keys, so the instances first seen stay
        // captured.
        val onActivate =
            remember(ui, onPickChat) {
                ChatForwardPickAction(ui, onPickChat, selectionMode, selected)
            }
        // Keyed on ui alone because this action never calls onPickChat, so a new callback does not
        // rebuild it.
        val onLongActivate =
            remember(ui) {
                ChatForwardSelectAction(ui, selectionMode, selected)
            }
        // Null while selection mode is off, so the row shows no mark. Reading selectionMode.value
        // here recomposes the row when the mode flips.
        val mark: (@Composable () -> Unit)? =
            if (selectionMode.value) {
                { ChatForwardMarkContent(ui = ui, selected = selected) }
            } else {
                null
            }
        ChatListRow(
            item = ui,
            showTrailing = false,
            onClick = onActivate,
            onLongClick = onLongActivate,
            trailingOverride = mark,
        )
    }
}

/** A tap picks the chat outright, or in selection mode adds it to the chosen set or takes it out. */
private class ChatForwardPickAction(
    private val ui: ChatListItemUi,
    private val onPickChat: (ChatListItemUi) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode.value) {
            onPickChat(ui)
            return
        }
        val chosen = selected.value
        // Toggles by chatHash. For example, with chosen {a}, tapping a gives {} and tapping b
        // gives {a, b}. Because it is a set, a hash is never held twice.
        selected.value = if (ui.chatHash in chosen) chosen - ui.chatHash else chosen + ui.chatHash
    }
}

/** A long press enters selection mode with this chat chosen. */
private class ChatForwardSelectAction(
    private val ui: ChatListItemUi,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        // Set addition, so long-pressing a chat that is already chosen leaves it chosen rather
        // than toggling it off.
        selected.value = selected.value + ui.chatHash
    }
}

/** The round mark at the row's end in selection mode: filled with a tick when the chat is chosen. */
@Composable
private fun ChatForwardMarkContent(ui: ChatListItemUi, selected: MutableState<Set<String>>) {
    // Read during composition, so the mark redraws whenever the selected set is replaced.
    val chosen = ui.chatHash in selected.value
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(if (chosen) FlowChatLightColors.primary else Color.Transparent)
            .border(2.dp, if (chosen) FlowChatLightColors.primary else FlowChatLightColors.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (chosen) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
        }
    }
}
