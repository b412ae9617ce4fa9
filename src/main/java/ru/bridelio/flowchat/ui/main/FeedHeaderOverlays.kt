/*
 * Draws the feed header's notification and search controls: two 44dp icon buttons, a notifications
 * overlay and a search bar. The two buttons turn their icon primary while their panel or search is
 * open. All state is passed in by the caller (visibility, loading, the list, query and flags), and
 * every tap goes back out through callbacks, so nothing here changes data. The overlay wraps
 * FeedNotificationsPanel, which shows a spinner, an empty message or a lazy list, and each list
 * entry is drawn by FeedNotificationRow. The search bar sends each edit through onQueryChange and
 * shows a results row only when showResults is set.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedNotificationUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.flowChatPopupSurface
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun FeedNotificationIconButton(
    count: Int,
    panelOpen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer box is fixed at 44dp so the red badge can be placed at its TopEnd corner on top of
    // the full-size IconButton, without changing the button's touch area.
    Box(
        modifier = modifier
            .size(44.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
        ) {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = stringResource(R.string.feed_notifications_aria),
                modifier = Modifier.size(24.dp),
                tint = if (panelOpen) FlowChatLightColors.primary else FlowChatLightColors.textDark,
            )
        }
        // A zero or negative count draws no badge at all.
        if (count > 0) {
            // Caps the label so the pill stays narrow: count 7 gives "7", count 150 gives "99+".
            val label = if (count > 99) "99+" else count.toString()
            // The first padding, placed before clip, pulls the pill 6dp in from the button corner.
            // The padding after background keeps the text inside the red fill. With a minimum
            // height of 18dp and CircleShape, a one-digit label gives a near-circle and "99+"
            // gives a pill with rounded ends.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .heightIn(min = 18.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFEA4335))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
internal fun FeedSearchIconButton(
    open: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Works the same way as the notification button, but has no badge; only its tint follows open.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(44.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = stringResource(R.string.feed_search_open_aria),
            modifier = Modifier.size(24.dp),
            tint = if (open) FlowChatLightColors.primary else FlowChatLightColors.textDark,
        )
    }
}

/**
 * Полупрозрачный бэкдроп без блюра; панель с отступом сверху [topPadding].
 */
@Composable
internal fun FeedNotificationsOverlay(
    visible: Boolean,
    loading: Boolean,
    notifications: List<FeedNotificationUi>,
    onDismiss: () -> Unit,
    onMarkAllRead: () -> Unit,
    onNotificationClick: (FeedNotificationUi) -> Unit,
    modifier: Modifier = Modifier,
    topPadding: Dp = 6.dp,
) {
    // Both offsets are a quarter of the content's own height upward. For content 800px tall, it
    // slides in from -200px and out to -200px while fading. The backdrop and the panel enter and
    // leave together.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + slideInVertically(
            initialOffsetY = { -it / 4 },
        ),
        exit = fadeOut() + slideOutVertically(
            targetOffsetY = { -it / 4 },
        ),
    ) {
        Box(
            modifier = modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Remembered so the same interaction source lives across recompositions. Together with
            // indication = null, tapping the backdrop shows no ripple.
            val bgInteraction = remember { MutableInteractionSource() }
            // Declared before the panel, so it is drawn underneath it. The 8% black tint dims the
            // feed, and a tap on it calls onDismiss.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = bgInteraction,
                        indication = null,
                        onClick = onDismiss,
                    )
                    .background(Color.Black.copy(alpha = 0.08f)),
            )
            // vertical = topPadding insets the panel at both top and bottom. The 12dp horizontal
            // inset stops the full-width panel from touching the screen edges.
            FeedNotificationsPanel(
                loading = loading,
                notifications = notifications,
                onMarkAllRead = onMarkAllRead,
                onNotificationClick = onNotificationClick,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 12.dp, vertical = topPadding)
                    .fillMaxWidth(),
            )
        }
    }
}

@Composable
internal fun FeedNotificationsPanel(
    loading: Boolean,
    notifications: List<FeedNotificationUi>,
    onMarkAllRead: () -> Unit,
    onNotificationClick: (FeedNotificationUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    val panelShape = FlowChatTokens.floatingShape
    // The 520dp cap limits the whole panel. Header and divider are fixed, so only the list below
    // has to give up space when there are many notifications.
    Column(
        modifier = modifier
            .flowChatPopupSurface(panelShape)
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.feed_notifications_title),
                modifier = Modifier.weight(1f),
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            // Shown in every state, including while loading or when the list is empty. The caller
            // decides what marking all as read means in those cases.
            TextButton(onClick = onMarkAllRead) {
                Text(
                    text = stringResource(R.string.feed_notifications_mark_all),
                    color = FlowChatLightColors.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = interFontFamily,
                )
            }
        }
        HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
        // Loading wins over content: a non-empty list stays hidden behind the spinner until
        // loading is false.
        if (loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = FlowChatLightColors.primary,
                    strokeWidth = 2.dp,
                )
            }
        } else if (notifications.isEmpty()) {
            Text(
                text = stringResource(R.string.feed_notifications_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                color = FlowChatLightColors.textMuted,
                fontSize = 14.sp,
                fontFamily = interFontFamily,
            )
        } else {
            // weight(1f, fill = false) lets a short list take only its own height. A long list
            // shrinks to the space left under the 520dp cap and scrolls inside it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false),
            ) {
                // Items are keyed by id so rows keep their identity when the list is reordered or
                // updated. LazyColumn needs these keys to be unique, so duplicate ids fail at
                // runtime.
                items(
                    items = notifications,
                    key = { it.id },
                ) { ui ->
                    FeedNotificationRow(
                        ui = ui,
                        onClick = { onNotificationClick(ui) },
                    )
                }
            }
        }
    }
}

@Composable
private fun FeedNotificationRow(
    ui: FeedNotificationUi,
    onClick: () -> Unit,
) {
    // Only "like" and "mention" have their own strings. Every other type, including unknown ones,
    // is worded as a comment. The actor name is put into each template.
    val line = when (ui.type) {
        "like" -> stringResource(R.string.feed_notif_like, ui.actorName)
        "mention" -> stringResource(R.string.feed_notif_mention, ui.actorName)
        else -> stringResource(R.string.feed_notif_comment, ui.actorName)
    }
    // Unread rows get a 6% primary tint here and semibold text below. Read rows use the plain
    // surface colour and normal weight.
    val bg = if (!ui.read) {
        FlowChatLightColors.primary.copy(alpha = 0.06f)
    } else {
        FlowChatLightColors.surface
    }
    // clickable comes before padding, so the whole padded row is the tap target, not just the
    // text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(bg)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = line,
            color = FlowChatLightColors.textDark,
            fontSize = 14.sp,
            fontWeight = if (!ui.read) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = interFontFamily,
        )
        // The snippet label appears only for mentions that have a preview. A blank preview hides
        // both the label and the snippet text below it.
        if (ui.type == "mention" && ui.preview.isNotBlank()) {
            Text(
                text = stringResource(R.string.feed_notif_post_snippet_label),
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
        }
        if (ui.preview.isNotBlank()) {
            Text(
                text = ui.preview,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A blank time label is left out instead of showing an empty line.
        if (ui.timeLabel.isNotBlank()) {
            Text(
                text = ui.timeLabel,
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
        }
    }
}

/** Строка поиска ленты и строка результатов под ней. */
@Composable
internal fun FeedSearchTopBar(
    query: String,
    showResults: Boolean,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column holds the input row and, when showResults is set, a second row with the results
    // summary and a clear action.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(FlowChatLightColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlowChatLightColors.surface)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The search icon here is only decoration, so it has no content description.
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(22.dp),
                tint = FlowChatLightColors.textMuted,
            )
            // The field is controlled: it shows only query. The caller must pass the new text from
            // onQueryChange back in as query, or typing will not change the field. singleLine
            // keeps it to one line.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                textStyle = TextStyle(
                    color = FlowChatLightColors.textDark,
                    fontSize = 16.sp,
                    fontFamily = interFontFamily,
                ),
                singleLine = true,
                cursorBrush = SolidColor(FlowChatLightColors.primary),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn in the same box, under the real text field, and
                        // only while query is exactly empty. A query of only spaces hides it.
                        if (query.isEmpty()) {
                            Text(
                                text = stringResource(R.string.feed_search_placeholder),
                                color = FlowChatLightColors.textMuted,
                                fontSize = 16.sp,
                                fontFamily = interFontFamily,
                            )
                        }
                        // decorationBox must call inner exactly once. This call places the
                        // editable text over the placeholder.
                        inner()
                    }
                },
            )
            // The × button appears only when there is text, and it calls the same onClear as the
            // "clear" button in the results row.
            if (query.isNotEmpty()) {
                IconButton(onClick = onClear) {
                    Text(
                        text = "×",
                        fontSize = 22.sp,
                        color = FlowChatLightColors.textMuted,
                    )
                }
            }
            // Close is always shown, separate from clear, so the caller can end search whatever
            // the query is.
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    tint = FlowChatLightColors.textDark,
                )
            }
        }
        // showResults is a separate flag from query. The results row can show even for an empty
        // query if the caller sets it.
        if (showResults) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlowChatLightColors.surface)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Uses the trimmed query, so "  cats " is shown as "cats". Long queries are cut to
                // one line with an ellipsis.
                Text(
                    text = stringResource(R.string.feed_search_results_for, query.trim()),
                    modifier = Modifier.weight(1f),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TextButton(onClick = onClear) {
                    Text(
                        text = stringResource(R.string.feed_search_clear),
                        color = FlowChatLightColors.primary,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
    }
}
