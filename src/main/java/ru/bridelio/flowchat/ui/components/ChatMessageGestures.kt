/*
 * Provides two Compose modifiers for chat message bubbles: a rightward swipe that reports its live
 * offset and can trigger a reply, and a double-tap handler. The swipe modifier reads each
 * gesture's pointer events by hand. It first sorts movement past the touch slop into vertical or
 * horizontal, then consumes horizontal moves while it tracks the offset. Both modifiers add
 * nothing when disabled, and both key pointerInput on their callback, so a new callback restarts
 * the detector.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalViewConfiguration

/** Горизонтальный свайп пузыря вправо — ответ на сообщение; текущее смещение передаётся в swipeOffsetPx. */
fun Modifier.messageBubbleSwipeReply(
    enabled: Boolean,
    onSwipeReply: () -> Unit,
    swipeOffsetPx: (Float) -> Unit,
): Modifier =
    this.composed {
        // Returning the factory's receiver adds no input handling while disabled.
        if (!enabled) return@composed this
        val viewConfiguration = LocalViewConfiguration.current
        pointerInput(onSwipeReply) {
            val slop = viewConfiguration.touchSlop
            awaitEachGesture {
                // With requireUnconsumed = false, tracking starts even when a child has already
                // consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                var dragging = false
                var vertical = false
                var offset = 0f
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // The loop ends when the original pointer vanishes or lifts, or when
                        // another handler consumes it before this one claims the drag.
                        val change = event.changes.find { it.id == down.id } ?: break
                        if (!change.pressed) break
                        if (change.isConsumed && !dragging) break
                        val delta = change.positionChange()
                        if (!dragging && !vertical) {
                            val total = change.position - down.position
                            val absX = kotlin.math.abs(total.x)
                            val absY = kotlin.math.abs(total.y)
                            // The slop is checked against the total distance since the down event.
                            // Ties count as vertical, so list scrolling wins.
                            if (absY > slop && absY >= absX) {
                                vertical = true
                            } else if (absX > slop && absX > absY * 1.15f && total.x > 0f) {
                                dragging = true
                            }
                        }
                        if (vertical) break
                        if (dragging) {
                            // Смещение ограничено 120 px
                            offset = (offset + delta.x).coerceIn(0f, 120f)
                            swipeOffsetPx(offset)
                            // Consuming the change stops a parent scroll container from also
                            // acting on the drag.
                            change.consume()
                        }
                    }
                } finally {
                    // Ответ срабатывает, если пузырь сдвинут дальше 56 px; смещение всегда сбрасывается
                    if (dragging && offset > 56f) onSwipeReply()
                    swipeOffsetPx(0f)
                }
            }
        }
    }

/** Двойное нажатие на пузырь сообщения. */
fun Modifier.messageDoubleTap(
    enabled: Boolean,
    onDoubleTap: () -> Unit,
): Modifier =
    this.composed {
        if (!enabled) return@composed this
        pointerInput(onDoubleTap) {
            // Only onDoubleTap is given, so a single tap calls nothing.
            detectTapGestures(onDoubleTap = { onDoubleTap() })
        }
    }
