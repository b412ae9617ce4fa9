package ru.bridelio.flowchat.data

import android.net.Uri

/**
 * Путь и метаданные сохранённого вложения.
 */
data class ChatSavedAttachment(
    val displayName: String,
    val contentUri: Uri?,
    val displayPath: String,
    val mime: String,
)
