package ru.bridelio.flowchat.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

// The non-bubble rows of the chat room's message list: day and unread separators, system lines,
// the load-older sentinel and the enter animation wrapped around new bubbles.

/** A centred day label in a pill. */
@Composable
internal fun ChatDaySeparator(text: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier
                .background(FlowChatLightColors.surface.copy(alpha = 0.85f), RoundedCornerShape(999.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily
        )
    }
}

/** Marks where unread messages begin. */
@Composable
internal fun ChatUnreadSeparator(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(FlowChatLightColors.primary.copy(alpha = 0.10f))
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.chats_unread_separator),
            color = FlowChatLightColors.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )
    }
}

/** A service line (joined, renamed, …) centred without a bubble tail. */
@Composable
internal fun ChatSystemMessageBubble(text: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .background(FlowChatLightColors.surface.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 12.sp,
            fontFamily = interFontFamily,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Sits at the old end of the list: once it is composed (scrolled into view) and nothing is loading,
 * it asks for the next older page, and shows a spinner while that page loads.
 */
@Composable
internal fun LoadOlderSentinel(loadingOlder: Boolean, olderMessagesLoading: Boolean, onLoadOlder: () -> Unit) {
    LaunchedEffect(loadingOlder, olderMessagesLoading) {
        if (!loadingOlder && !olderMessagesLoading) onLoadOlder()
    }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        if (loadingOlder) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = FlowChatLightColors.primary)
        }
    }
}

/** Fades and slides a newly appended bubble in once; otherwise draws it as is. */
@Composable
internal fun ChatMessageEnterAnimation(animateEnter: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val progress = remember { Animatable(if (animateEnter) 0f else 1f) }
    LaunchedEffect(animateEnter) {
        if (animateEnter) progress.animateTo(1f, tween(durationMillis = 220)) else progress.snapTo(1f)
    }
    Box(
        modifier = modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * 24.dp.toPx()
        }
    ) {
        content()
    }
}
