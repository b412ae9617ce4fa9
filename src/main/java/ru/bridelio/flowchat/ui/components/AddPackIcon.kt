/*
 * Draws the trailing icon of a sticker pack's add button. It shows a small progress spinner while
 * this pack is the one being added, and a plus icon otherwise, both tinted with the light theme's
 * surface color.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
internal fun AddPackIcon(
    pack: StickerPackUi,
    addingPackKeyState: MutableState<String?>,
) {
    // The state holds one key at a time, so only the pack whose key equals it shows the spinner.
    if (addingPackKeyState.value == pack.key) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
            color = FlowChatLightColors.surface,
        )
    } else {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = FlowChatLightColors.surface,
        )
    }
}
