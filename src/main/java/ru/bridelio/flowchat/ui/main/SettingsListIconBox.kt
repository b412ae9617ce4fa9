package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Leading icon of a settings row: the icon centred in a 36dp rounded square tinted with the
 * primary colour.
 */
@Composable
fun SettingsListIconBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(FlowChatLightColors.primary.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
