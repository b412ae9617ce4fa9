/*
 * Builds a Compose outline for a chat bubble: a rounded rectangle filling the given size, plus an
 * optional small closed tail subpath added to the same Path. createOutline converts the dp
 * settings to pixels and asks cornerRadii for per-corner radii. It asks tailDirection for the tail
 * edge, then calls one of four tail helpers, chosen by that direction and by outgoing. The shape
 * keeps only its constructor values, and layoutDirection is never read, so outgoing tails stay on
 * the right in both layout directions.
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
import androidx.compose.ui.unit.dp

/** Форма пузыря с хвостиком в стиле мессенджера. Углы зависят от стороны (исходящий/входящий) и от
 *  [MessageGroupPosition] в группе подряд идущих сообщений: [Single] — четыре полных закругления, у остальных
 *  позиций углы со стороны соседних сообщений серии уменьшены. Хвостик рисуется вниз для [Single]/[First],
 *  вверх для [Last]; у [Middle] хвостика нет.
 */
class MessengerBubbleShape(
    private val outgoing: Boolean,
    private val position: MessageGroupPosition,
    private val cornerRadius: Dp = 18.dp,
    private val tailSize: Dp = 9.dp,
) : Shape {

    /**
     * The rectangle matches the bounds exactly, but tail points reach past x = w for outgoing
     * bubbles or below x = 0 for incoming ones, so the outline extends beyond size.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val radiusPx = with(density) { cornerRadius.toPx() }
        val tailPx = with(density) { tailSize.toPx() }

        val w = size.width
        val h = size.height

        // The tight radius is 35% of the tail size; with the defaults at density 2, radiusPx = 36
        // and tailPx = 18, so tight corners get 6.3 px.
        val corners = cornerRadii(
            position = position,
            r = radiusPx,
            tight = tailPx * 0.35f,
        )

        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(0f, 0f, w, h),
                    topLeft = CornerRadius(corners.tl, corners.tl),
                    topRight = CornerRadius(corners.tr, corners.tr),
                    bottomRight = CornerRadius(corners.br, corners.br),
                    bottomLeft = CornerRadius(corners.bl, corners.bl),
                ),
            )

            when (tailDirection(position)) {
                TailDirection.Down ->
                    if (outgoing) addOutgoingTailDown(this, w, h, tailPx)
                    else addIncomingTailDown(this, h, tailPx)
                TailDirection.Up ->
                    if (outgoing) addOutgoingTailUp(this, w, tailPx)
                    else addIncomingTailUp(this, tailPx)
                null -> Unit
            }
        }

        return Outline.Generic(path)
    }

    private enum class TailDirection { Down, Up }

    private fun tailDirection(position: MessageGroupPosition): TailDirection? = when (position) {
        MessageGroupPosition.Single,
        MessageGroupPosition.First,
        -> TailDirection.Down
        MessageGroupPosition.Last -> TailDirection.Up
        MessageGroupPosition.Middle -> null
    }

    /**
     * Each value serves as both the x and y radius of its corner, so every corner is circular.
     */
    private data class CornerQuad(val tl: Float, val tr: Float, val bl: Float, val br: Float)

    /** Углы по позиции в серии и стороне (исходящий/входящий).
     *  [tight] — уменьшенный радиус углов со стороны соседних сообщений серии (не больше [r]). */
    private fun cornerRadii(
        position: MessageGroupPosition,
        r: Float,
        tight: Float,
    ): CornerQuad {
        /**
         * The clamp only changes anything when 0.35 × tail exceeds r, that is, when tailSize is
         * more than about 2.86 times cornerRadius.
         */
        val t = tight.coerceAtMost(r)
        return when (position) {
            MessageGroupPosition.Single -> CornerQuad(r, r, r, r)
            MessageGroupPosition.First -> {
                // Outgoing bubbles tighten right-side corners and incoming ones left-side corners,
                // the side where the tail is drawn; First tightens only the bottom one, toward the
                // message below.
                if (outgoing) CornerQuad(tl = r, tr = r, bl = r, br = t)
                else CornerQuad(tl = r, tr = r, bl = t, br = r)
            }
            MessageGroupPosition.Last -> {
                // Last tightens only the top corner on its side, and Middle tightens both.
                if (outgoing) CornerQuad(tl = r, tr = t, bl = r, br = r)
                else CornerQuad(tl = t, tr = r, bl = r, br = r)
            }
            MessageGroupPosition.Middle -> {
                if (outgoing) CornerQuad(tl = r, tr = t, bl = r, br = t)
                else CornerQuad(tl = t, tr = r, bl = t, br = r)
            }
        }
    }

    /**
     * Starts on the bottom edge 0.35 × tail inside the right edge, curves out past it, returns to
     * 0.2 × tail above the start and closes; e.g. w = 100, tail = 18 gives (93.7, h), then (106.3,
     * h − 9.9), then (93.7, h − 3.6).
     */
    private fun addOutgoingTailDown(path: Path, w: Float, h: Float, tail: Float) {
        val startX = w - tail * 0.35f
        path.moveTo(startX, h)
        path.quadraticTo(
            w + tail * 0.55f,
            h + tail * 0.15f,
            w + tail * 0.35f,
            h - tail * 0.55f,
        )
        path.lineTo(startX, h - tail * 0.2f)
        path.close()
    }

    /**
     * Vertical mirror of the outgoing down tail, with y measured from the top edge so the curve
     * bulges above y = 0.
     */
    private fun addOutgoingTailUp(path: Path, w: Float, tail: Float) {
        val startX = w - tail * 0.35f
        path.moveTo(startX, 0f)
        path.quadraticTo(
            w + tail * 0.55f,
            -tail * 0.15f,
            w + tail * 0.35f,
            tail * 0.55f,
        )
        path.lineTo(startX, tail * 0.2f)
        path.close()
    }

    /**
     * Horizontal mirror of the outgoing down tail about x = 0, so no width is needed.
     */
    private fun addIncomingTailDown(path: Path, h: Float, tail: Float) {
        val startX = tail * 0.35f
        path.moveTo(startX, h)
        path.quadraticTo(
            -tail * 0.55f,
            h + tail * 0.15f,
            -tail * 0.35f,
            h - tail * 0.55f,
        )
        path.lineTo(startX, h - tail * 0.2f)
        path.close()
    }

    private fun addIncomingTailUp(path: Path, tail: Float) {
        val startX = tail * 0.35f
        path.moveTo(startX, 0f)
        path.quadraticTo(
            -tail * 0.55f,
            -tail * 0.15f,
            -tail * 0.35f,
            tail * 0.55f,
        )
        path.lineTo(startX, tail * 0.2f)
        path.close()
    }
}
