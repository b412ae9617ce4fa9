/*
 * Draws one theme preset as a 28 dp clickable circle filled with the outgoing bubble brush of that
 * preset. The item is read from items by index, so the index must be within range. The preset
 * equal to selectedTheme gets a 2 dp border, and every other preset gets a 0 dp border. A tap
 * stores the preset in selectedTheme through a remembered ThemePresetClick.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.chatBubbleColors

class ThemePresetSwatch(
    val items: List<ChatThemePreset>,
    val selectedTheme: MutableState<ChatThemePreset>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val preset = items[index]
        // Dark-theme colors are used for every swatch, whatever theme is currently active.
        val colors = chatBubbleColors(preset, darkTheme = true)
        // Clipping comes before background, so the brush is painted only inside the circle.
        val modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(colors.outgoingBrush)
            .border(
                width = if (preset == selectedTheme.value) 2.dp else 0.dp,
                color = FlowChatLightColors.textDark,
                shape = CircleShape,
            )
        // Keyed on selectedTheme and preset, so the same handler instance is reused across
        // recompositions of this item.
        val onClick = remember(selectedTheme, preset) { ThemePresetClick(preset, selectedTheme) }
        Box(modifier = modifier.clickable(onClick = onClick))
    }
}
