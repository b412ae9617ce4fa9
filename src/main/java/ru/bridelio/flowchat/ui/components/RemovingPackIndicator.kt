/*
 * Shows a small spinner for the pack whose key matches the shared removal marker, and a muted
 * delete icon for every other pack.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
internal fun RemovingPackIndicator(
    groupKey: String,
    removingPackKey: MutableState<String?>,
) {
    // Reading removingPackKey.value here makes this composable recompose whenever
    // removeStickerPack sets or clears the key.
    if (removingPackKey.value == groupKey) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = FlowChatLightColors.primary,
            strokeWidth = 2.dp,
        )
    } else {
        // contentDescription is null, so accessibility services get no label for this icon.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = FlowChatLightColors.textMuted,
        )
    }
}
