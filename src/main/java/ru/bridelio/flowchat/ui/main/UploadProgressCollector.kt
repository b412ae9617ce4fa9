package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector

/** Прогресс по [hash] или, если его нет, по непустому [temp]. */
class UploadProgressCollector<T>(
    private val collector: FlowCollector<Float?>,
    private val hash: String,
    private val temp: String,
) : FlowCollector<Map<String, Float>> {
    override suspend fun emit(value: Map<String, Float>) {
        // The hash match wins. The temp key is tried only when it is non-empty, and null is
        // emitted if neither is found. For {"t1": 0.5} with a missing hash and temp "t1", 0.5 is
        // emitted.
        val resolved = value[hash] ?: temp.takeIf { it.isNotEmpty() }?.let(value::get)
        collector.emit(resolved)
    }
}
