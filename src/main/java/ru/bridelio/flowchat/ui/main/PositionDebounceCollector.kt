/*
 * Turns scroll positions into debounced chrome show/hide calls: lastPos keeps the previous
 * position between emissions, and each large move cancels any pending callback job and starts a
 * new delayed one.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private class PositionDebounceCollector(
    private val lastPos: Ref.IntRef,
    private val debounceJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val onChromeVisibility: (Boolean) -> Unit,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        // Combine item index and scroll offset into one comparable position.
        val currentPos = value.first * 10000 + value.second
        // For example, (3, 50) after (3, 10) gives 30050 minus 30010, a delta of 40.
        val delta = currentPos - lastPos.element
        lastPos.element = currentPos
        // Ignore small scroll jitter.
        if (abs(delta) < 24) return
        debounceJob.element?.cancel()
        debounceJob.element = scope.launch {
            delay(75)
            // A negative delta is a move toward earlier items, so the chrome is shown.
            onChromeVisibility(delta <= 0)
        }
    }
}
