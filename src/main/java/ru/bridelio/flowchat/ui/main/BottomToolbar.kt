/*
 * Draws the app's bottom navigation bar, with one tab item per MainTab entry, and works out how
 * much bottom padding screen content needs so it is not hidden behind the bar. The bar has two
 * heights: 56dp when expanded shows text labels, and 50dp when collapsed shows icons only.
 * FlowChatBottomBar places the bar above the system navigation bar and hands the shared height to
 * each BottomNavItem. Each item animates its pill, icon scale and label from two flags: whether it
 * is selected and whether the bar is expanded. Callers should pass the same expanded flag to
 * bottomToolbarContentPadding and FlowChatBottomBar so the padding matches the bar.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.flowChatFloatingSurface
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * One easing curve used by all four item animations, so the pill, icon and label motions have the
 * same shape.
 */
private val ToolbarLabelsEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
/**
 * Duration of the label slot height and fade. It drops to 0 when reduced motion is on.
 */
private const val LabelsDurationMs = 260

/**
 * Space taken by the bottom bar: its content height plus the navigation bar inset.
 * - expanded height: 56dp
 * - collapsed height: 50dp (labels hidden, icons are centered vertically)
 */
@Composable
fun bottomToolbarContentPadding(expanded: Boolean): Dp {
    val density = LocalDensity.current
    // The navigation bar inset is read in pixels and converted with the current density. For
    // example, 48px at density 2 gives 24dp, and an expanded bar then needs 24 + 56 = 80dp.
    val systemBottomPx = WindowInsets.navigationBars.getBottom(density)
    val systemBottomDp = with(density) { systemBottomPx.toDp() }
    val contentHeightDp = if (expanded) 56.dp else 50.dp
    return systemBottomDp + contentHeightDp
}

@Composable
fun FlowChatBottomBar(
    selected: MainTab,
    expanded: Boolean,
    hasSettingsBadge: Boolean = false,
    modifier: Modifier = Modifier,
    onSelect: (MainTab) -> Unit,
) {
    // Must stay equal to the heights in bottomToolbarContentPadding, or content padding will not
    // match the drawn bar.
    val barHeight = if (expanded) 56.dp else 50.dp

    // windowInsetsPadding lifts the surfaced Row above the system navigation bar instead of
    // drawing under it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .flowChatFloatingSurface(elevated = true, shape = RectangleShape)
                .height(barHeight)
                .padding(horizontal = if (expanded) 8.dp else 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top,
        ) {
            // Items follow the enum declaration order. weight(1f) gives each entry an equal share
            // of the width. Only the Settings tab can show the badge.
            MainTab.entries.forEach { tab ->
                BottomNavItem(
                    tab = tab,
                    selected = tab == selected,
                    expanded = expanded,
                    containerHeight = barHeight,
                    hasBadge = tab == MainTab.Settings && hasSettingsBadge,
                    onClick = { onSelect(tab) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun BottomNavItem(
    tab: MainTab,
    selected: Boolean,
    expanded: Boolean,
    containerHeight: Dp,
    hasBadge: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions. With indication = null on clickable below, a tap shows no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val contentColor = if (selected) FlowChatLightColors.primary else FlowChatLightColors.textMuted
    val labelColor = if (selected) FlowChatLightColors.primary else FlowChatLightColors.textMuted
    val label = stringResource(tab.labelRes)
    // When either legacy flag is set, the durations become 0, so every animation jumps straight to
    // its target value.
    val reduceMotion = FlowChatLegacyProfile.liteGraphics || FlowChatLegacyProfile.isLegacyRuntime()
    val transitionFastDuration = if (reduceMotion) 0 else FlowChatTokens.MotionTabMs
    val labelsDuration = if (reduceMotion) 0 else LabelsDurationMs

    // Goes from 0 to 1 on selection. It is multiplied by 0.14 for the pill background, so a fully
    // selected pill is 14% of the primary colour.
    val activeAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0f, animationSpec = tween(transitionFastDuration, easing = ToolbarLabelsEasing), label = "navPill"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.96f, animationSpec = tween(transitionFastDuration, easing = ToolbarLabelsEasing), label = "navIconScale"
    )

    val iconSize = 36.dp
    // Animates the label slot between 14dp and 0dp. The collapsed bar's shorter height depends on
    // this slot closing.
    val labelsHeight by animateDpAsState(
        targetValue = if (expanded) 14.dp else 0.dp, animationSpec = tween(labelsDuration, easing = ToolbarLabelsEasing), label = "labelSlotHeight"
    )
    val labelAlpha by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f, animationSpec = tween(labelsDuration, easing = ToolbarLabelsEasing), label = "labelAlpha"
    )

    val density = LocalDensity.current
    val labelOffsetPx = with(density) { 5.dp.toPx() }
    // Ties the label's scale to its fade. At labelAlpha 0 the scale is 0.96, at 0.5 it is 0.98,
    // and at 1 it is 1.0.
    val labelScale = 0.96f + labelAlpha * 0.04f

    // Collapsed: center the icon vertically inside the bar
    val itemTopPadding = if (expanded) 6.dp else ((containerHeight - iconSize) / 2).coerceAtLeast(0.dp)

    // The item is not focusable and only reacts to taps. When collapsed, the top padding is (50 -
    // 36) / 2 = 7dp. It is clamped at 0 if the container is ever shorter than the icon.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .focusProperties { canFocus = false }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp)
            .padding(top = itemTopPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier
                .height(iconSize)
                .size(width = FlowChatTokens.navIconBox, height = iconSize),
            contentAlignment = Alignment.Center,
        ) {
            // The pill is clipped to the token shape before its background is drawn, so the tint
            // follows that shape.
            Box(
                modifier = Modifier
                    .size(iconSize)
                    .clip(FlowChatTokens.navPillShape)
                    .background(
                        FlowChatLightColors.primary.copy(alpha = activeAlpha * 0.14f)
                    )
                    .graphicsLayer {
                        // The scale sits after the clip and background in the chain, so it resizes
                        // the icon inside the pill, not the pill's tinted background.
                        scaleX = iconScale
                        scaleY = iconScale
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The tab label doubles as the icon's content description, so screen readers
                // announce the tab name even when labels are collapsed.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = label,
                    tint = contentColor,
                    modifier = Modifier.size(22.dp),
                )
            }

            // An 8dp dot pinned to the top-end corner of the icon box, inset by 2dp on each side.
            if (hasBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 2.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(FlowChatLightColors.primary),
                )
            }
        }

        Box(
            modifier = Modifier.height(labelsHeight),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Text is only composed while the slot has height, so a fully collapsed item has no
            // label node at all.
            if (labelsHeight > 0.dp) {
                Text(
                    text = label,
                    color = labelColor,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    softWrap = false,
                    lineHeight = 12.sp,
                    modifier = Modifier.graphicsLayer {
                        alpha = labelAlpha
                        // Pivoting at the top centre makes the label grow downward from the icon
                        // instead of from its middle.
                        transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
                        scaleX = labelScale
                        scaleY = labelScale
                        // The label starts 5dp lower and rises into place as it fades in. At
                        // labelAlpha 0.5 it is 2.5dp down.
                        translationY = labelOffsetPx * (1f - labelAlpha)
                    },
                )
            }
        }
    }
}
