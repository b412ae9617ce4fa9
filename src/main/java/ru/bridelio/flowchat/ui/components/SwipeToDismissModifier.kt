/*
 * Adds a drag-down-to-dismiss gesture to any composable: vertical drags move the element down and
 * fade it, and on release it either slides away and calls onDismiss or returns to rest. Offset and
 * alpha live in two remembered Animatables that graphicsLayer reads.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch

fun Modifier.swipeDownToDismiss(
    enabled: Boolean = true,
    dismissThresholdPx: Float = 140f,
    onDismiss: () -> Unit
): Modifier = composed {
    // When disabled, the receiver comes back unchanged, with no layer or gesture detection.
    if (!enabled) return@composed this
    val scope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    val alpha = remember { Animatable(1f) }

    this
        .graphicsLayer {
            translationY = offsetY.value
            this.alpha = alpha.value
        }
        .pointerInput(onDismiss) {
            detectVerticalDragGestures(
                onDragEnd = {
                    scope.launch {
                        // With the default threshold of 140, a drag ending at 150 dismisses, and
                        // one ending at 120 springs back.
                        if (offsetY.value > dismissThresholdPx) {
                            // These run one after another, so onDismiss fires only after the slide
                            // and the fade finish.
                            offsetY.animateTo(900f, tween(180))
                            alpha.animateTo(0f, tween(180))
                            onDismiss()
                        } else {
                            offsetY.animateTo(0f, tween(200))
                            alpha.animateTo(1f, tween(200))
                        }
                    }
                },
                onVerticalDrag = { change, dragAmount ->
                    scope.launch {
                        // Clamped at zero so upward drags cannot lift the element above its start.
                        val next = (offsetY.value + dragAmount).coerceAtLeast(0f)
                        offsetY.snapTo(next)
                        // Fades linearly over 360 px but never below 0.35; offset 180 gives 0.5.
                        alpha.snapTo((1f - (next / 360f)).coerceIn(0.35f, 1f))
                    }
                }
            )
        }
}
