/*
 * Builds translucent floating and popup backgrounds as Modifier extensions that must be called
 * during composition. Both first check the lite-graphics flag and the legacy runtime, and in that
 * case drop the shadow entirely. The floating variant also animates elevation, border alpha and
 * fill alpha toward targets chosen by elevated and the dark theme. Each one then chains shadow,
 * clip, background and border in that order onto the incoming modifier.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.FlowChatLegacyProfile

/** Полупрозрачная плавающая поверхность с анимированной тенью и рамкой; в облегчённом режиме без тени. */
@Composable
fun Modifier.flowChatFloatingSurface(
    elevated: Boolean = false,
    shape: Shape = FlowChatTokens.floatingShape,
): Modifier {
    // Either flag turns on lite mode, which also makes every animation below instant by using
    // zero-length tweens.
    val lite = FlowChatLegacyProfile.liteGraphics || FlowChatLegacyProfile.isLegacyRuntime()
    val targetElevation =
        when {
            // Lite is checked before elevated, so an elevated surface in lite mode still gets no
            // shadow.
            lite -> 0.dp
            elevated -> 3.dp
            else -> 1.dp
        }
    val elevation by animateDpAsState(
        targetValue = targetElevation,
        animationSpec = tween(if (lite) 0 else FlowChatMotion.Float),
        label = "floatElev",
    )
    val borderAlpha by animateFloatAsState(
        targetValue = if (elevated) 0.40f else 0.22f,
        animationSpec = tween(if (lite) 0 else FlowChatMotion.Float),
        label = "floatBorder",
    )
    // The fill is more opaque when elevated, and the dark theme takes a slightly lower alpha:
    // elevated and dark gives 0.94, while resting and light gives 0.92.
    val surfaceAlpha by animateFloatAsState(
        targetValue =
            if (elevated) {
                if (FlowChatColors.isDark) 0.94f else 0.96f
            } else {
                if (FlowChatColors.isDark) 0.90f else 0.92f
            },
        animationSpec = tween(if (lite) 0 else FlowChatMotion.Float),
        label = "floatAlpha",
    )
    var m: Modifier = Modifier
    // The shadow is skipped at zero elevation, which happens only in lite mode, so no empty shadow
    // layer is added.
    if (elevation > 0.dp) {
        m = m.shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = FlowChatColors.cardShadow,
            spotColor = FlowChatColors.headerShadow,
        )
    }
    // The shadow comes before the clip so the clip does not cut it off; the background and border
    // then use the same shape.
    return this.then(m)
        .clip(shape)
        .background(FlowChatColors.surfaceFloating.copy(alpha = surfaceAlpha))
        .border(0.6.dp, FlowChatColors.border.copy(alpha = borderAlpha), shape)
}

/**
 * Static popup variant with a fixed 6 dp shadow, a higher fill alpha and a 0.4 border alpha. It
 * has no animation, so a change shows up on the next recomposition.
 */
@Composable
fun Modifier.flowChatPopupSurface(shape: Shape = FlowChatTokens.floatingShapeLg): Modifier {
    val lite = FlowChatLegacyProfile.liteGraphics || FlowChatLegacyProfile.isLegacyRuntime()
    val elevation = if (lite) 0.dp else 6.dp
    var m: Modifier = Modifier
    if (elevation > 0.dp) {
        m = m.shadow(elevation, shape, clip = false, ambientColor = FlowChatColors.cardShadow, spotColor = FlowChatColors.headerShadow)
    }
    return this.then(m)
        .clip(shape)
        .background(FlowChatColors.surfacePopup.copy(alpha = if (FlowChatColors.isDark) 0.97f else 0.98f))
        .border(0.6.dp, FlowChatColors.border.copy(alpha = 0.4f), shape)
}
