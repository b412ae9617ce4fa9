package ru.bridelio.flowchat.ui.main

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every pointer event of the current gesture until no pointer is pressed.
internal suspend fun AwaitPointerEventScope.awaitAndConsumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        // Checked after consuming, so the final release event is consumed too before returning.
        if (event.changes.none { it.pressed }) break
    }
}
