/*
 * Builds the feed's share helpers and its Compose menus and dialogs. The share functions open the
 * system chooser for a post or profile link and also copy that link to the clipboard. The bottom
 * sheet picks its entries from the post's ownership flags and from which optional callbacks are
 * supplied. The report, repost, schedule and delete dialogs keep their input in local remembered
 * state and hand it to their callbacks only on confirm. The analytics dialog loads its data itself
 * once per post hash and draws it as bars.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import ru.bridelio.flowchat.data.FeedAnalyticsPointUi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostShare
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.ProfileShare
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Starting an activity from a non-Activity context, such as the application context, needs
 * FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch; an Activity context keeps the chooser in
 * the current task.
 */
private fun android.content.Context.startShareChooser(shareIntent: Intent, title: String) {
    val launchFromActivity = this is Activity
    if (!launchFromActivity) {
        // The flag is set on the wrapped intent as well as on the chooser below, so both launches
        // carry it when there is no Activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val chooser = Intent.createChooser(shareIntent, title).apply {
        if (!launchFromActivity) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    startActivity(chooser)
}

/**
 * Opens the share sheet with the profile URL as plain text, then also puts the same URL on the
 * clipboard; onCopied runs right after that, whether or not a clipboard service was found.
 */
fun shareProfile(context: android.content.Context, username: String, onCopied: () -> Unit) {
    val url = ProfileShare.profileUrl(username)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    context.startShareChooser(intent, context.getString(R.string.profile_share))
    // The safe cast leaves cm null if the service is missing or of another type, and then the copy
    // is silently skipped.
    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("profile", url))
    onCopied()
}

/**
 * Same flow as shareProfile, but for a post link built from its hash, with the clip labelled
 * "post".
 */
fun shareFeedPost(context: android.content.Context, postHash: String, onCopied: () -> Unit) {
    val url = FeedPostShare.url(postHash)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    context.startShareChooser(intent, context.getString(R.string.feed_share))
    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("post", url))
    onCopied()
}

/**
 * Each entry first calls onDismiss and then its own action, so the sheet is closed before the
 * action runs. Own posts get analytics and delete, and pin or unpin when onTogglePin is given.
 * Other users' posts get repost, report, and also "not interested" and "hide author" when those
 * callbacks are not null. Edit depends only on canEdit, and share to chat is always shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedPostMenuSheet(
    post: FeedPostUi,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onAnalytics: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onRepost: () -> Unit,
    onShareToChat: () -> Unit,
    onDismissPost: (() -> Unit)? = null,
    onHideAuthor: (() -> Unit)? = null,
    onTogglePin: (() -> Unit)? = null,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (post.canEdit) {
                FeedMenuItem(stringResource(R.string.feed_edit_post)) {
                    onDismiss()
                    onEdit()
                }
            }
            // The label flips on isPinned, but the same onTogglePin is called in both cases, so
            // the callback must read the current pin state itself.
            if (post.isMine && onTogglePin != null) {
                FeedMenuItem(
                    if (post.isPinned) {
                        stringResource(R.string.feed_unpin_post)
                    } else {
                        stringResource(R.string.feed_pin_post)
                    },
                ) {
                    onDismiss()
                    onTogglePin()
                }
            }
            if (post.isMine) {
                FeedMenuItem(stringResource(R.string.feed_analytics)) {
                    onDismiss()
                    onAnalytics()
                }
            }
            if (!post.isMine) {
                FeedMenuItem(stringResource(R.string.feed_repost)) {
                    onDismiss()
                    onRepost()
                }
            }
            FeedMenuItem(stringResource(R.string.feed_share_to_chat)) {
                onDismiss()
                onShareToChat()
            }
            if (!post.isMine && onDismissPost != null) {
                FeedMenuItem(stringResource(R.string.feed_not_interested)) {
                    onDismiss()
                    onDismissPost()
                }
            }
            if (!post.isMine && onHideAuthor != null) {
                FeedMenuItem(stringResource(R.string.feed_hide_author)) {
                    onDismiss()
                    onHideAuthor()
                }
            }
            // Delete is the only entry drawn in the destructive color; the confirmation, if any,
            // is left to onDelete.
            if (post.isMine) {
                FeedMenuItem(stringResource(R.string.feed_delete), destructive = true) {
                    onDismiss()
                    onDelete()
                }
            }
            if (!post.isMine) {
                FeedMenuItem(stringResource(R.string.feed_report)) {
                    onDismiss()
                    onReport()
                }
            }
        }
    }
}

/**
 * One full-width tappable row of text; the click area covers the padding because clickable comes
 * before padding in the modifier chain.
 */
@Composable
private fun FeedMenuItem(
    text: String,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        color = if (destructive) Color(0xFFB91C1C) else FlowChatLightColors.textDark,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFontFamily,
    )
}

/**
 * A stateless confirmation: both the button and onConfirm are left to the caller, and nothing
 * closes the dialog unless one of the callbacks does.
 */
@Composable
fun FeedDeleteConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.common_delete)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) }
        },
        title = { Text(stringResource(R.string.feed_delete_confirm_title)) },
        text = { Text(stringResource(R.string.feed_delete_confirm)) },
    )
}

/**
 * onSubmit gets the fixed reason key ("spam", "harassment", "illegal" or "other"), not the
 * localized label, together with the free text, which may be empty.
 */
@Composable
fun FeedReportDialog(
    onSubmit: (reason: String, details: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val reasons = listOf(
        "spam" to stringResource(R.string.feed_report_spam),
        "harassment" to stringResource(R.string.feed_report_harassment),
        "illegal" to stringResource(R.string.feed_report_illegal),
        "other" to stringResource(R.string.feed_report_other),
    )
    // The selection starts on "spam", so submitting without touching the radios reports spam.
    var selected by remember { mutableStateOf("spam") }
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(selected, details) }) {
                Text(stringResource(R.string.feed_report_submit))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) }
        },
        title = { Text(stringResource(R.string.feed_report_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tapping either the whole row or the radio button itself sets the same key.
                reasons.forEach { (key, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = key },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected == key,
                            onClick = { selected = key },
                        )
                        Text(label, fontSize = 14.sp, fontFamily = interFontFamily)
                    }
                }
                // maxLines only limits how many lines are shown; the length of the text is not
                // capped.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.feed_report_details)) },
                    maxLines = 3,
                )
            }
        },
    )
}

/**
 * Confirm passes the caption as typed, which may be empty, and the dialog does not trim it.
 */
@Composable
fun FeedRepostDialog(
    onConfirm: (caption: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var caption by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(caption) }) {
                Text(stringResource(R.string.feed_repost_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) }
        },
        title = { Text(stringResource(R.string.feed_repost_title)) },
        text = {
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.feed_repost_caption_hint)) },
                maxLines = 4,
            )
        },
    )
}

/**
 * The field holds local date and time text. On confirm it is parsed in the default time zone, and
 * onConfirm receives epoch seconds, not milliseconds.
 */
@Composable
fun FeedScheduleDialog(
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps the default at the moment the dialog first appears, 30 minutes ahead, so
    // recompositions don't move it.
    val defaultMs = remember { System.currentTimeMillis() + 30 * 60_000L }
    // Prefilled with the 'T' form of the pattern, while the label shows a space; both are accepted
    // because confirm turns spaces into 'T'.
    var text by remember {
        mutableStateOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault()).format(Date(defaultMs)),
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val parsed = runCatching {
                        // Trims the input and replaces every space with 'T'. A ParseException, or
                        // any other throw, becomes null through runCatching, and then onConfirm is
                        // not called.
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault()).parse(text.trim().replace(' ', 'T'))
                    }.getOrNull()?.time
                    if (parsed != null && parsed > System.currentTimeMillis() + 2 * 60_000L) {
                        // Accepted only if the time is more than 2 minutes ahead of the moment of
                        // tapping. Otherwise the tap does nothing and no message is shown.
                        // Division by 1000 drops the milliseconds, e.g. 90_500 ms becomes 90 s.
                        onConfirm(parsed / 1000L)
                    }
                },
            ) {
                Text(stringResource(R.string.feed_schedule_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) }
        },
        title = { Text(stringResource(R.string.feed_schedule_title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("yyyy-MM-dd HH:mm") },
                singleLine = true,
            )
        },
    )
}

/**
 * Views of one own post by day: a bar per day (the last 30) and their sum. It calls
 * loadAnalytics once for postHash, and a throw from it becomes the error text.
 */
@Composable
fun FeedAnalyticsDialog(
    postHash: String,
    onDismiss: () -> Unit,
    loadAnalytics: suspend (String) -> List<FeedAnalyticsPointUi>,
) {
    // All three states are keyed on postHash, so opening the dialog for another post starts again
    // from loading with no error and an empty series.
    var loading by remember(postHash) { mutableStateOf(true) }
    var error by remember(postHash) { mutableStateOf<String?>(null) }
    var series by remember(postHash) { mutableStateOf<List<FeedAnalyticsPointUi>>(emptyList()) }
    // Restarts only when postHash changes; if the dialog leaves composition, the coroutine is
    // cancelled along with it.
    LaunchedEffect(postHash) {
        loading = true
        runCatching { loadAnalytics(postHash) }
            .onSuccess { series = it }
            .onFailure { error = it.message ?: it.toString() }
        loading = false
    }
    // Has no dismiss button; the single confirm button just calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.feed_analytics_title)) },
        text = {
            when {
                // The when order matters: loading wins over an error, and an error wins over an
                // empty series.
                loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = FlowChatLightColors.primary)
                }
                error != null -> Text(error.orEmpty(), color = FlowChatLightColors.textMuted, fontFamily = interFontFamily)
                // An empty list that loaded without error shows the empty text instead of a chart.
                series.isEmpty() -> Text(
                    stringResource(R.string.feed_analytics_empty),
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                )
                else -> {
                    // Only the last 30 entries in list order are drawn, e.g. a 45-item series
                    // shows items 16 to 45. The date range and the total below cover only those 30
                    // entries.
                    val days = series.takeLast(30)
                    // The floor of 1 avoids dividing by zero when every shown day has 0 views.
                    val maxViews = days.maxOf { it.views }.coerceAtLeast(1)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The row is 100 dp tall with bottom alignment, while bars reach at most
                        // 80 dp, so the bars grow upward from a common baseline.
                        Row(
                            Modifier.fillMaxWidth().height(100.dp),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // Bars share the width equally through weight(1f). Height is views /
                            // maxViews * 80 dp, at least 4 dp. With maxViews 50, a day with 10
                            // views gets 16 dp, and a day with 0 views still shows a 4 dp stub.
                            days.forEach { point ->
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .height((point.views.toFloat() / maxViews * 80f).coerceAtLeast(4f).dp)
                                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                                        .background(FlowChatLightColors.primary.copy(alpha = 0.85f)),
                                )
                            }
                        }
                        // First and last shown day under the chart, with the views they add up to.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // first() and last() are safe here because this branch runs only when
                            // series is not empty, so days has at least one entry.
                            Text(
                                "${days.first().dateLabel} – ${days.last().dateLabel}",
                                color = FlowChatLightColors.textMuted,
                                fontSize = 13.sp,
                                fontFamily = interFontFamily,
                            )
                            // The total is the sum over the shown days only, not over the whole
                            // loaded series.
                            Text("👁${days.sumOf { it.views }}", color = FlowChatLightColors.textDark, fontSize = 13.sp, fontFamily = interFontFamily)
                        }
                    }
                }
            }
        },
    )
}
