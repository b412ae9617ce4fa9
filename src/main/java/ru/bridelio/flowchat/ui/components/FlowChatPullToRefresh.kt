package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Pull down on the scrollable [content] to call [onRefresh]; the indicator shows while
 * [refreshing] is true. Content must scroll vertically (a lazy list or [PullRefreshScrollSurface]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlowChatPullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = FlowChatLightColors.surface,
                color = FlowChatLightColors.primary,
            )
        },
        content = content,
    )
}

/** Makes non-list content scrollable so that the pull gesture of [FlowChatPullToRefresh] reaches it. */
@Composable
fun PullRefreshScrollSurface(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        content = content,
    )
}
