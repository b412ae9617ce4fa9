/*
 * Shows an author's analytics in a modal bottom sheet that loads its data once through the
 * caller-supplied suspend loader. Three remembered states (loading, error, data) are written by
 * the launched effect and read by the body, which shows a spinner, the error text or the content.
 * Two private helpers draw each headline counter and each top-post row, while the views series is
 * drawn inline as bars. Both the sheet's own dismiss request and the bottom button go to
 * onDismiss.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedAuthorAnalyticsTopPostUi
import ru.bridelio.flowchat.data.FeedAuthorAnalyticsUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthorAnalyticsSheet(
    onDismiss: () -> Unit,
    loadAnalytics: suspend () -> FeedAuthorAnalyticsUi,
) {
    // Starts true so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<FeedAuthorAnalyticsUi?>(null) }
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping
    // half-expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on Unit, so the load runs once when the sheet enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        loading = true
        // Any throwable from the loader becomes the error text, using its message or, when that is
        // null, its toString, so the error branch always has a non-null string.
        runCatching { loadAnalytics() }
            .onSuccess { data = it }
            .onFailure { error = it.message ?: it.toString() }
        // Cleared after either outcome so the when below moves on to the error or data branch.
        loading = false
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.author_analytics_title),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            // Branch order matters: loading wins first, then a stored error, so content appears
            // only after a load that set data without an error.
            when {
                loading -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = FlowChatLightColors.primary)
                    }
                }

                error != null -> Text(
                    error.orEmpty(),
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                )

                data != null -> {
                    // data is a delegated state property, so Kotlin cannot smart-cast it after the
                    // null check; the local copy also reads the state once for the whole branch.
                    val ui = data!!
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        AuthorAnalyticsStat(stringResource(R.string.author_analytics_posts), ui.totalPosts.toString())
                        AuthorAnalyticsStat(stringResource(R.string.author_analytics_views), ui.totalViews.toString())
                        AuthorAnalyticsStat(stringResource(R.string.author_analytics_likes), ui.totalLikes.toString())
                        AuthorAnalyticsStat(stringResource(R.string.profile_stat_followers), ui.followersCount.toString())
                    }

                    if (ui.series.isNotEmpty()) {
                        // Bars for the last 30 points, scaled against the highest view count.
                        val maxViews = ui.series.maxOfOrNull { it.views }?.coerceAtLeast(1) ?: 1
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // Only the last 30 points are drawn, but maxViews comes from the whole
                            // series. Each bar is views / maxViews * 80 dp, floored at 4 dp so
                            // zero-view points still show: with maxViews 200, 50 views gives 20 dp
                            // and 0 views gives 4 dp. weight(1f) splits the row width equally
                            // among the bars.
                            ui.series.takeLast(30).forEach { point ->
                                val h = (point.views.toFloat() / maxViews * 80f).coerceAtLeast(4f)
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .height(h.dp)
                                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                                        .background(FlowChatLightColors.primary.copy(alpha = 0.85f)),
                                )
                            }
                        }
                    }

                    Text(
                        stringResource(R.string.author_analytics_top_posts),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFontFamily,
                        color = FlowChatLightColors.textDark,
                    )
                    if (ui.topPosts.isEmpty()) {
                        Text(
                            stringResource(R.string.feed_analytics_empty),
                            color = FlowChatLightColors.textMuted,
                            fontSize = 13.sp,
                            fontFamily = interFontFamily,
                        )
                    } else {
                        // The list height allows 64 dp per row, capped at 320 dp: 3 posts get 192
                        // dp, while 6 posts would need 384 dp, so they get 320 dp and scroll.
                        LazyColumn(
                            Modifier.height(
                                (ui.topPosts.size * 64).coerceAtMost(320).dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // postHash is the item key, so it must be unique within topPosts;
                            // Compose rejects duplicate keys in a lazy list.
                            items(ui.topPosts, key = { it.postHash }) { row ->
                                AuthorAnalyticsTopPostRow(row)
                            }
                        }
                    }
                }
            }

            // Calls the same onDismiss as a swipe or scrim tap, so closing the sheet is left to
            // the caller.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(R.string.cancel),
                    fontFamily = interFontFamily,
                    color = FlowChatLightColors.primary,
                )
            }
        }
    }
}

/**
 * Stacks a bold value over a small muted label; the calling SpaceEvenly row spaces the four
 * counters evenly.
 */
@Composable
private fun AuthorAnalyticsStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            color = FlowChatLightColors.textDark,
        )
        Text(
            label,
            fontFamily = interFontFamily,
            fontSize = 11.sp,
            color = FlowChatLightColors.textMuted,
        )
    }
}

/**
 * The preview takes the remaining width through weight(1f) and is cut to two lines, so long text
 * does not push the counters out of the row.
 */
@Composable
private fun AuthorAnalyticsTopPostRow(ui: FeedAuthorAnalyticsTopPostUi) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(FlowChatLightColors.hoverBg.copy(alpha = 0.4f))
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // A blank or whitespace-only preview is replaced by a dash so the row never renders empty
        // text.
        Text(
            ui.bodyPreview.ifBlank { "—" },
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 12.sp,
            fontFamily = interFontFamily,
            maxLines = 2,
        )
        // Counts are shown in full without abbreviation, so a large number widens this text and
        // narrows the preview beside it.
        Text(
            "👁${ui.viewsCount} ❤${ui.likesCount}",
            color = FlowChatLightColors.textMuted,
            fontSize = 11.sp,
            fontFamily = interFontFamily,
        )
    }
}
