/*
 * Draws a 20 dp speech-bubble icon whose shape never changes. Its tint shows whether a comment
 * section is expanded.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Reads the shared MutableState during composition, so a change to commentsExpanded made elsewhere
 * recomposes this icon with the new tint. The icon has no click modifier, so the toggling happens
 * outside it.
 */
private class CommentIconContent(private val commentsExpanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.ChatBubbleOutline,
            contentDescription = stringResource(R.string.feed_comment),
            modifier = Modifier.size(20.dp),
            tint = if (commentsExpanded.value) {
                FlowChatLightColors.primary
            } else {
                FlowChatLightColors.textMuted
            }
        )
    }
}
