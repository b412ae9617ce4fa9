/*
 * Holds the viewer's photo URLs, starting index and optional chat and message hashes.
 */
package ru.bridelio.flowchat.ui.main

data class FeedPhotoViewerState(
    val urls: List<String>,
    val initialIndex: Int,
    val chatHash: String = "",
    val messageHash: String = "",
)
