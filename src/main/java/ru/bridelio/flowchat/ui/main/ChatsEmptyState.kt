/*
 * Fills the chat list area with one centred block, picked by priority: a spinner while loading,
 * then the error with a retry button, then the empty-list title and hint. Loading wins even when
 * an error string is also set. So once the caller raises the loading flag after a retry, the
 * spinner replaces the error.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * What the chat list shows with no chats: a spinner while loading, the error with a retry while
 * the last load failed, otherwise the empty-list title and hint.
 */
@Composable
fun ChatsEmptyState(
    isLoading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    // fillMaxSize with centred arrangement and alignment puts the block in the middle of whatever
    // box the caller provides.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The branch order sets the priority: with isLoading true and a non-null error, only the
        // spinner is drawn.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = FlowChatLightColors.primary,
                strokeWidth = 2.5.dp,
            )
            // Only null falls through to the empty-list message. An empty error string still takes
            // this branch and shows a blank line above the retry button.
            error != null -> {
                Text(
                    text = error,
                    color = FlowChatLightColors.textMuted,
                    fontSize = 15.sp,
                    fontFamily = interFontFamily,
                    textAlign = TextAlign.Center,
                )
                // Retry only calls onRetry; what is shown here changes only when the caller passes
                // new isLoading or error values.
                TextButton(onClick = onRetry, modifier = Modifier.padding(top = 8.dp)) {
                    Text(stringResource(R.string.chats_media_retry), fontWeight = FontWeight.SemiBold)
                }
            }
            else -> {
                Text(
                    text = stringResource(R.string.chats_empty),
                    color = FlowChatLightColors.textDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                // The top padding separates the hint from the title; the hint is centred because
                // it may wrap onto several lines.
                Text(
                    text = stringResource(R.string.chats_empty_subtitle),
                    modifier = Modifier.padding(top = 8.dp),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 15.sp,
                    fontFamily = interFontFamily,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
