/*
 * Inline helpers that only run their block and return its result. The tag and durationMs are
 * ignored, and profileSampling simply delegates to traceSection.
 */
package ru.bridelio.flowchat.data

/**
 * Диагностика: блоки выполняются напрямую, без трассировки.
 */
object FlowChatTracer {
    inline fun <T> traceSection(tag: String, block: () -> T): T =
        block()

    inline fun <T> profileSampling(tag: String, durationMs: Long = 0L, block: () -> T): T =
        traceSection(tag, block)
}
