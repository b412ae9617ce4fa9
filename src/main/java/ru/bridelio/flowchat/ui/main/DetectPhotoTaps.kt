/*
 * Listens for taps with detectTapGestures and an empty onTap handler, so a tap triggers no action.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectPhotoTaps() {
    detectTapGestures(
        onTap = { },
    )
}
