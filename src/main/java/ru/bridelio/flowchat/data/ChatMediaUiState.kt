package ru.bridelio.flowchat.data

import java.io.File

/** Load state of one chat image, as ChatMediaRepository publishes it per cache key. */
sealed class ChatMediaUiState {
    data object Idle : ChatMediaUiState()

    class Loading : ChatMediaUiState()

    /** [file] is the full image, [previewFile] what a bubble shows (a JPEG preview or the file). */
    data class Ready(
        val file: File,
        val mime: String,
        val width: Int,
        val height: Int,
        val previewFile: File,
    ) : ChatMediaUiState()

    data class Failed(val error: String, val httpStatus: Int = 0) : ChatMediaUiState()

    data class Forbidden(val httpStatus: Int = 403) : ChatMediaUiState()

    data class NotFound(val httpStatus: Int = 404) : ChatMediaUiState()
}
