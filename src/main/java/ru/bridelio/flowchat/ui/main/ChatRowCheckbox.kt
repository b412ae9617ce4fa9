/*
 * Draws one chat row's checkbox. It is checked when the chat's hash is in the shared selection
 * set, and toggling it adds that hash to the set or removes it.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
fun ChatRowCheckbox(chat: ChatListItemUi, selected: MutableState<Set<String>>) {
    // Membership is keyed by chatHash, so two rows with the same hash check and uncheck together.
    val checked = selected.value.contains(chat.chatHash)
    Checkbox(
        checked = checked,
        onCheckedChange = { isChecked ->
            selected.value = if (isChecked) {
                // A new set is assigned rather than changed in place, so the state holder receives
                // a fresh value; adding a hash that is already present gives an equal set.
                selected.value + chat.chatHash
            } else {
                selected.value - chat.chatHash
            }
        },
        modifier = Modifier.padding(end = 4.dp),
        colors = CheckboxDefaults.colors(
            checkedColor = FlowChatLightColors.primary,
        ),
    )
}
