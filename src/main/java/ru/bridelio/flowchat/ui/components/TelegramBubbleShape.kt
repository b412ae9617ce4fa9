/*
 * Builds a chat-bubble outline whose four corner radii depend on whether the message is outgoing
 * and on its place in a message group. createOutline converts the Dp sizes to pixels, lets
 * cornerRadii choose a CornerQuad from those pixels, and returns a generic path holding one
 * rounded rectangle that fills the whole size.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import ru.bridelio.flowchat.ui.theme.FlowChatTokens

class TelegramBubbleShape(
    private val outgoing: Boolean,
    private val position: MessageGroupPosition,
    private val cornerRadius: Dp = FlowChatTokens.bubbleCorner,
    private val tightTop: Dp = FlowChatTokens.bubbleTightTop,
    private val tightBottom: Dp = FlowChatTokens.bubbleTightBottom,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val r = with(density) { cornerRadius.toPx() }
        // Both tight radii are capped at the full radius, so a grouped corner is never rounder
        // than a free one; with r = 16 px and tightTop = 20 px, tt becomes 16.
        val tt = with(density) { tightTop.toPx() }.coerceAtMost(r)
        val tb = with(density) { tightBottom.toPx() }.coerceAtMost(r)

        val corners = cornerRadii(position, outgoing, r, tt, tb)
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(0f, 0f, size.width, size.height),
                    topLeft = CornerRadius(corners.tl, corners.tl),
                    topRight = CornerRadius(corners.tr, corners.tr),
                    bottomRight = CornerRadius(corners.br, corners.br),
                    bottomLeft = CornerRadius(corners.bl, corners.bl),
                ),
            )
        }
        return Outline.Generic(path)
    }

    /**
     * Only corners on the sender's side change: the right side for outgoing and the left side for
     * incoming. A top corner takes tt when a message sits above (Middle, Last), and a bottom
     * corner takes tb when one sits below (First, Middle). Single keeps r on all four corners.
     */
    private fun cornerRadii(
        position: MessageGroupPosition,
        outgoing: Boolean,
        r: Float,
        tt: Float,
        tb: Float,
    ): CornerQuad = when (position) {
        MessageGroupPosition.Single -> CornerQuad(r, r, r, r)
        MessageGroupPosition.First -> if (outgoing) {
            CornerQuad(r, r, tb, r)
        } else {
            CornerQuad(r, r, r, tb)
        }
        MessageGroupPosition.Middle -> if (outgoing) {
            CornerQuad(r, tt, tb, r)
        } else {
            CornerQuad(tt, r, r, tb)
        }
        MessageGroupPosition.Last -> if (outgoing) {
            CornerQuad(r, tt, r, r)
        } else {
            CornerQuad(tt, r, r, r)
        }
    }
    /**
     * Fields follow RoundRect's clockwise corners (tl, tr, br, bl), as the positional arguments in
     * cornerRadii do.
     */
    private data class CornerQuad(
        val tl: Float,
        val tr: Float,
        val br: Float,
        val bl: Float,
    )
}
