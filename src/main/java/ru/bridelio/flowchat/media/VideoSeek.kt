/*
 * Computes a seek target from a position plus offset, clamped at zero and, when duration is
 * positive, at duration.
 */
package ru.bridelio.flowchat.media

const val VIDEO_SEEK_STEP_MS = 10_000L

fun clampVideoSeekPosition(
    currentMs: Long,
    deltaMs: Long,
    durationMs: Long,
): Long {
    val target = (currentMs.coerceAtLeast(0L) + deltaMs)
    return if (durationMs <= 0L) {
        target.coerceAtLeast(0L)
    } else {
        target.coerceIn(0L, durationMs)
    }
}
