/*
 * Renders a feed post's poll as a Compose card and reports votes only through the onVote callback.
 * FeedPostPollBlock works out whether the user has voted and keeps a local multi-choice selection.
 * It then draws one FeedPollOptionRow per option, and each row's tap either sends a vote at once
 * (single choice) or toggles the local set, which a button later submits. After voting, rows show
 * percentages, a bar and quiz colouring. The card switches to results only when the caller passes
 * a poll whose myOptionId is set.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPollOptionUi
import ru.bridelio.flowchat.data.FeedPollUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun FeedPostPollBlock(
    poll: FeedPollUi,
    onVote: (List<Int>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Voted state comes from the single myOptionId field, while the highlighted options after
    // voting come from the myOptionIds list.
    val hasVoted = poll.myOptionId != null
    // Local selection for multi-choice polls, reset when the question changes
    var selected by remember(poll.question) { mutableStateOf(poll.myOptionIds.toSet()) }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(FlowChatLightColors.hoverBg.copy(alpha = 0.5f))
            .border(1.dp, FlowChatLightColors.border.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            poll.question,
            color = FlowChatLightColors.textDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
        )
        poll.options.forEach { opt ->
            val isSelected = if (hasVoted) poll.myOptionIds.contains(opt.id) else selected.contains(opt.id)
            FeedPollOptionRow(
                option = opt,
                hasVoted = hasVoted,
                selected = isSelected,
                allowMultiple = poll.allowMultiple,
                onClick = {
                    if (!hasVoted) {
                        if (poll.allowMultiple) {
                            // Set toggle, e.g. {1} plus a tap on 3 gives {1, 3}, then a tap on 1
                            // gives {3}; being a set, ids never repeat.
                            selected = if (selected.contains(opt.id)) selected - opt.id else selected + opt.id
                        } else {
                            // Single choice votes immediately with a one-element list and changes
                            // no local state, so the row stays unhighlighted until a new poll
                            // arrives.
                            onVote(listOf(opt.id))
                        }
                    }
                },
            )
        }
        // The submit button exists only for multi-choice polls that have not been voted on yet; it
        // is disabled while nothing is picked.
        if (poll.allowMultiple && !hasVoted) {
            Button(
                onClick = { if (selected.isNotEmpty()) onVote(selected.toList()) },
                enabled = selected.isNotEmpty(),
            ) {
                Text(stringResourceVote())
            }
        }
        // A poll with zero votes hides the count line entirely.
        if (poll.totalVotes > 0) {
            Text(
                "${poll.totalVotes} голосов",
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * Looks up the vote button label; it must run inside composition because stringResource is
 * composable.
 */
@Composable
internal fun stringResourceVote(): String = stringResource(R.string.feed_poll_vote)

@Composable
private fun FeedPollOptionRow(
    option: FeedPollOptionUi,
    hasVoted: Boolean,
    selected: Boolean,
    allowMultiple: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // A null isCorrect marks an ordinary poll option, and a non-null value marks a quiz option.
    val quizCorrect = option.isCorrect
    // Quiz answers are revealed only after the user has voted, so correct options stay hidden
    // before that.
    val showQuizResult = hasVoted && quizCorrect != null
    // Order matters: the correct option turns green whether picked or not, a wrong option turns
    // red only if picked, and then selection tint applies. For example, if the user picked A
    // (wrong) and B is correct, A is red, B is green and the rest use the surface colour.
    val bg = when {
        showQuizResult && quizCorrect == true -> Color(0xFF22C55E).copy(alpha = 0.14f)
        showQuizResult && selected && quizCorrect == false -> Color(0xFFEF4444).copy(alpha = 0.14f)
        selected -> FlowChatLightColors.primary.copy(alpha = 0.12f)
        else -> FlowChatLightColors.surface
    }
    val border = when {
        showQuizResult && quizCorrect == true -> Color(0xFF22C55E).copy(alpha = 0.6f)
        showQuizResult && selected && quizCorrect == false -> Color(0xFFEF4444).copy(alpha = 0.6f)
        selected -> FlowChatLightColors.primary.copy(alpha = 0.5f)
        else -> FlowChatLightColors.border.copy(alpha = 0.6f)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(enabled = !hasVoted, onClick = onClick)
            .background(bg)
            .border(1.dp, border, shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                if (allowMultiple && !hasVoted) {
                    // The checkbox forwards to the same onClick as the row, so checking it toggles
                    // the selection exactly like tapping the row.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { onClick() },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
                Text(
                    option.text,
                    color = FlowChatLightColors.textDark,
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                )
            }
            if (hasVoted) {
                Text(
                    "${option.percent}%",
                    color = FlowChatLightColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily,
                )
            }
        }
        if (hasVoted) {
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(FlowChatLightColors.border.copy(alpha = 0.5f)),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(option.percent / 100f)
                        .height(4.dp)
                        .background(
                            if (showQuizResult && quizCorrect == true) Color(0xFF22C55E).copy(alpha = 0.85f)
                            else FlowChatLightColors.primary.copy(alpha = 0.85f),
                        ),
                )
            }
        }
    }
}
