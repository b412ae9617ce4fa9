/*
 * Holds a finished voice recording: its file, MIME type and length in milliseconds.
 */
package ru.bridelio.flowchat.data

import java.io.File

data class VoiceRecordResult(
    val file: File,
    val mime: String,
    val durationMs: Int,
)
