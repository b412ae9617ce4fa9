/*
 * Draws a loading placeholder shaped like post cards. FeedListSkeleton picks one alpha for every
 * block: a looping pulse, or a fixed value under reduced motion. It then stacks cards built from
 * circles, SkeletonLine bars and a media block in that colour. Each card follows a post's layout:
 * an avatar with two short bars, two text lines, then a tall media area.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens

/**
 * Placeholder post cards shown while the feed loads. The blocks pulse, unless reduced motion is
 * on ([LocalReducedMotion]).
 */
@Composable
fun FeedListSkeleton(modifier: Modifier = Modifier, cards: Int = 3) {
    // Under reduced motion the alpha stays at 0.6, inside the pulse's range, and no infinite
    // transition is created.
    val pulse = if (LocalReducedMotion.current) {
        0.6f
    } else {
        val transition = rememberInfiniteTransition(label = "feedSkeleton")
        // The alpha runs from 0.35 to 0.8 in 800 ms and back again, so one full pulse takes 1.6 s.
        // Reading value here recomposes the skeleton on every frame of the animation.
        transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 0.8f,
            animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
            label = "feedSkeletonAlpha",
        ).value
    }
    // One colour is shared by every block, so all placeholders pulse in step.
    val block = FlowChatLightColors.border.copy(alpha = pulse)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // With cards at 0 or below, repeat draws nothing and only the padded empty column remains.
        repeat(cards) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(FlowChatTokens.cardShape)
                    .background(FlowChatLightColors.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(block))
                    Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Two short bars sit beside the avatar, at 45% and 25% of the width left
                        // after it.
                        SkeletonLine(block, 0.45f)
                        SkeletonLine(block, 0.25f)
                    }
                }
                SkeletonLine(block, 1f)
                SkeletonLine(block, 0.8f)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(block),
                )
            }
        }
    }
}

@Composable
private fun SkeletonLine(color: Color, fraction: Float) {
    // fraction is taken of the width the parent leaves. A 12dp bar with 6dp corners has fully
    // rounded ends.
    Box(
        Modifier
            .fillMaxWidth(fraction)
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(color),
    )
}
