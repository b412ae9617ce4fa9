/*
 * For every gesture in turn, consumes all of its pointer events until each pointer is released.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.consumePointerGestures() {
    awaitEachGesture {
        awaitAndConsumePointerEvents()
    }
}
