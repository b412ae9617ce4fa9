/*
 * Label and completion fraction for a chat download in progress.
 */
package ru.bridelio.flowchat.data

data class ChatDownloadProgress(
    val label: String,
    val fraction: Float,
)
