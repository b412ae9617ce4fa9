/*
 * Shows an image that can be pinch-zoomed, double-tap-zoomed, panned while zoomed, and, when not
 * zoomed, dragged down to be dismissed. Scale and pan offsets live in float states, and
 * graphicsLayer reads them at draw time. Two pointerInput handlers write those states: one for
 * double taps and a custom loop for drags and pinches. The dismiss offset and alpha are
 * Animatables changed inside the remembered coroutine scope. When a gesture ends unzoomed, the
 * image either slides out and calls onSwipeDismiss or springs back, and onZoomChanged reports each
 * switch between zoomed and unzoomed.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Passing null for onSwipeDismiss turns off swipe-to-dismiss. maxDecodeSizePx is handed on as the
 * requested decode size of the image.
 */
@Composable
fun ZoomableImage(
    model: Any?,
    modifier: Modifier = Modifier,
    maxDecodeSizePx: Int = 2048,
    onZoomChanged: (Boolean) -> Unit = {},
    onSwipeDismiss: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on model, so a new image starts at scale 1, with no pan and
    // full opacity.
    val dismissOffset = remember(model) { Animatable(0f) }
    val dismissAlpha = remember(model) { Animatable(1f) }
    val scale = remember(model) { mutableFloatStateOf(1f) }
    val offsetX = remember(model) { mutableFloatStateOf(0f) }
    val offsetY = remember(model) { mutableFloatStateOf(0f) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        FlowChatAsyncImage(
            model = model,
            contentDescription = null,
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offsetX.floatValue
                        // The dismiss drag is added on top of the pan offset, so it moves the
                        // image without changing the pan state.
                        translationY = offsetY.floatValue + dismissOffset.value
                        alpha = dismissAlpha.value
                    }
                    .pointerInput(model) {
                        // A double tap above 1.05 resets to 1 and clears the pan and dismiss
                        // state; otherwise it jumps to 2.5 and keeps the current offsets.
                        detectTapGestures(
                            onDoubleTap = {
                                val current = scale.floatValue
                                if (current > 1.05f) {
                                    scale.floatValue = 1f
                                    offsetX.floatValue = 0f
                                    offsetY.floatValue = 0f
                                    onZoomChanged(false)
                                    // snapTo is a suspend function, so it has to run in a
                                    // coroutine rather than in the tap callback.
                                    scope.launch {
                                        dismissOffset.snapTo(0f)
                                        dismissAlpha.snapTo(1f)
                                    }
                                } else {
                                    scale.floatValue = 2.5f
                                    onZoomChanged(true)
                                }
                            },
                        )
                    }
                    .pointerInput(model, onSwipeDismiss) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets this handler start even when another
                            // handler has already consumed the down event.
                            awaitFirstDown(requireUnconsumed = false)
                            var pointer = Offset.Zero
                            var dragging = false
                            val slop = viewConfiguration.touchSlop
                            // Runs until no pointer is pressed, then falls through to the release
                            // handling below.
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Main)
                                val pressedCount = event.changes.count { it.pressed }
                                if (pressedCount == 0) break
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                // Centroid movement adds up until it passes touch slop, and until
                                // then every event is skipped, zoom included. For example, pans of
                                // 3, 4 and 5 px add up to 12 px. The event that crosses slop is
                                // then applied in full.
                                if (!dragging) {
                                    pointer += pan
                                    if (pointer.getDistance() > slop) dragging = true
                                }
                                if (!dragging) continue
                                val currentScale = scale.floatValue
                                // Any zoom change or a second finger counts as a pinch. For
                                // example, scale 2.0 with zoom 3.0 gives 6.0, which is clamped to
                                // 5.
                                if (zoom != 1f || pressedCount >= 2) {
                                    val newScale =
                                        (currentScale * zoom).coerceIn(1f, 5f)
                                    scale.floatValue = newScale
                                    // Pinch uses 1.02 as its zoomed threshold, while double tap,
                                    // one-finger pan and release handling use 1.05.
                                    if (newScale > 1.02f) {
                                        scope.launch {
                                            dismissOffset.snapTo(0f)
                                            dismissAlpha.snapTo(1f)
                                        }
                                        // Pan is bounded by 400 px per scale unit. At scale 2.5
                                        // the offset stays within ±1000 px on each axis.
                                        val maxPan = newScale * 400f
                                        offsetX.floatValue =
                                            (offsetX.floatValue + pan.x).coerceIn(-maxPan, maxPan)
                                        offsetY.floatValue =
                                            (offsetY.floatValue + pan.y).coerceIn(-maxPan, maxPan)
                                        onZoomChanged(true)
                                    } else {
                                        offsetX.floatValue = 0f
                                        offsetY.floatValue = 0f
                                        onZoomChanged(false)
                                    }
                                    // Consuming the pressed changes keeps other handlers from
                                    // acting on this movement.
                                    event.changes.forEach { if (it.pressed) it.consume() }
                                } else if (currentScale > 1.05f) {
                                    val maxPan = currentScale * 400f
                                    offsetX.floatValue =
                                        (offsetX.floatValue + pan.x).coerceIn(-maxPan, maxPan)
                                    offsetY.floatValue =
                                        (offsetY.floatValue + pan.y).coerceIn(-maxPan, maxPan)
                                    event.changes.forEach { if (it.pressed) it.consume() }
                                } else if (onSwipeDismiss != null) {
                                    // Swipe down to dismiss
                                    val verticalish = abs(pan.y) >= abs(pan.x) * 0.55f
                                    if (verticalish) {
                                        scope.launch {
                                            // The offset never goes below 0, so dragging up only
                                            // brings the image back to rest. Alpha fades over 360
                                            // px: an offset of 180 gives 0.5, and anything past
                                            // about 259 px stays at the 0.28 floor.
                                            val nextOffset = (dismissOffset.value + pan.y).coerceAtLeast(0f)
                                            dismissOffset.snapTo(nextOffset)
                                            dismissAlpha.snapTo(
                                                (1f - (nextOffset / 360f)).coerceIn(0.28f, 1f),
                                            )
                                        }
                                        event.changes.forEach { if (it.pressed) it.consume() }
                                    }
                                }
                            }
                            // Release handling runs only when unzoomed, so letting go of a zoomed
                            // image keeps its position.
                            if (scale.floatValue <= 1.05f) {
                                scope.launch {
                                    if (onSwipeDismiss == null) return@launch
                                    val threshold = 120f
                                    // animateTo suspends, so the slide-out finishes first, then
                                    // the fade, and onSwipeDismiss is called only after both.
                                    if (dismissOffset.value > threshold) {
                                        dismissOffset.animateTo(900f, tween(180))
                                        dismissAlpha.animateTo(0f, tween(180))
                                        onSwipeDismiss()
                                    } else {
                                        // Below the threshold the image slides back to rest and
                                        // regains full opacity.
                                        dismissOffset.animateTo(0f, tween(200))
                                        dismissAlpha.animateTo(1f, tween(200))
                                    }
                                }
                            }
                        }
                    },
            contentScale = ContentScale.Fit,
            fadeIn = false,
            requestSizePx = maxDecodeSizePx,
        )
    }
}
