/*
 * Wraps an Int flow so that collectors receive only values above zero; for example, upstream 0, 3,
 * -1, 5 yields 3, 5.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterFlow(
    private val upstream: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            PositiveFilterCollector(
                downstream = collector,
            ),
        )
    }
}
