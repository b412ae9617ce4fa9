/*
 * Defines the shared rounded shapes of the chat UI and the Compose modifiers that draw shadows
 * with them. Most shapes are aliases of FlowChatTokens values, so changing a token changes every
 * surface here that uses it. Each shadow-drawing modifier reads FlowChatLegacyProfile.liteGraphics
 * when called and returns the receiver unchanged if it is set. Otherwise it adds a shadow with
 * clip = false, so content is not cut to the shape. The modifiers are members of this object, so
 * callers need it in scope, for example through with(FlowChatShadows).
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.FlowChatLegacyProfile

/**
 * Общие формы и тени; в режиме облегчённой графики тени не рисуются.
 */
object FlowChatShadows {
    val searchFieldShape: RoundedCornerShape = FlowChatTokens.searchShape
    val cardShape: RoundedCornerShape = FlowChatTokens.cardShape
    val chipShape: RoundedCornerShape = FlowChatTokens.chipShape
    val pillShape: RoundedCornerShape = RoundedCornerShape(FlowChatTokens.radiusPill)
    /**
     * The argument is a percentage, so 50 rounds each corner by half the smaller side and gives a
     * circle or capsule.
     */
    val composerSendShape: RoundedCornerShape = RoundedCornerShape(50)
    val composerBarShape: RoundedCornerShape = FlowChatTokens.composerDockShape
    val composerFieldShape: RoundedCornerShape = FlowChatTokens.composerFieldShape
    val composerPanelShape: RoundedCornerShape = FlowChatTokens.composerPanelShape
    val floatingHeaderShape: RoundedCornerShape = FlowChatTokens.floatingShape
    /**
     * Uses the same floatingShape token as floatingHeaderShape, so the two always change together.
     */
    val mainTopBarShape: RoundedCornerShape = FlowChatTokens.floatingShape
    val daySeparatorShape: RoundedCornerShape = FlowChatTokens.dayChipShape

    @Composable
    fun Modifier.topBarShadow(shape: Shape = mainTopBarShape): Modifier {
        if (FlowChatLegacyProfile.liteGraphics) return this
        return shadow(
            elevation = 2.dp,
            shape = shape,
            clip = false,
            ambientColor = FlowChatColors.headerShadow,
            spotColor = FlowChatColors.cardShadow,
        )
    }

    /**
     * Always returns the receiver, so the search field gets no shadow in either graphics mode.
     */
    @Composable
    fun Modifier.searchFieldShadow(): Modifier = this

    @Composable
    fun Modifier.cardShadow(
        shape: Shape = cardShape,
        elevation: Dp = 2.dp,
    ): Modifier {
        if (FlowChatLegacyProfile.liteGraphics) return this
        return shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = FlowChatColors.cardShadow,
            spotColor = FlowChatColors.primary.copy(alpha = 0.06f),
        )
    }

    /**
     * Both parameters are ignored, so message bubbles get no shadow in either mode.
     */
    @Composable
    fun Modifier.bubbleShadow(isOut: Boolean, shape: Shape): Modifier = this

    @Composable
    fun Modifier.fabShadow(shape: Shape = composerSendShape): Modifier {
        // Both shadow colors are the palette's primary color at low alpha, so the send button's
        // shadow takes on the theme's accent.
        if (FlowChatLegacyProfile.liteGraphics) return this
        return shadow(
            elevation = 2.dp,
            shape = shape,
            clip = false,
            ambientColor = FlowChatColors.primary.copy(alpha = 0.12f),
            spotColor = FlowChatColors.primary.copy(alpha = 0.16f),
        )
    }

    @Composable
    fun Modifier.bottomBarShadow(shape: Shape): Modifier {
        if (FlowChatLegacyProfile.liteGraphics) return this
        return shadow(
            elevation = 2.dp,
            shape = shape,
            clip = false,
            ambientColor = FlowChatColors.cardShadow,
            spotColor = FlowChatColors.navShadow,
        )
    }
}
