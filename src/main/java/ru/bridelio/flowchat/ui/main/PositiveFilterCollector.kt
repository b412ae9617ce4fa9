package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector

// Passes on only values greater than zero.
internal class PositiveFilterCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Int> {
    /**
     * Zero and negative values are dropped; the rest pass on in order.
     */
    override suspend fun emit(value: Int) {
        if (value > 0) {
            downstream.emit(value)
        }
    }
}
