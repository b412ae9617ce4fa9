package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.bridelio.flowchat.ui.theme.FlowChatColors

/**
 * Preview of the builtin wallpaper ("flowchat-builtin"): no image, the theme's plain chat
 * background, as the chat itself shows it.
 */
@Composable
fun SupportChatWallpaper(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxHeight()
            .background(FlowChatColors.surfaceChat),
    )
}
