/*
 * Saves a chat message's photo or file attachment to storage and reports progress through the
 * view-model state. It first sets a progress entry with a label at 0f, then runs
 * ChatFileSave.saveMessageAttachment, whose callback replaces that entry as the save advances. On
 * success it shows a notification and a snackbar; on failure it stores the exception text as the
 * error. Progress is cleared at the end in both cases.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatDownloadNotifier
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatFileSave
import ru.bridelio.flowchat.data.ChatMessageUi

/**
 * Скачивает файл/фото из бабла на диск.
 */
internal suspend fun ChatsViewModel.downloadMessageAttachmentNow(msg: ChatMessageUi) {
    // Photos take priority over files; otherwise the first file's name is used, so a file named "
    // " falls back to the generic file string.
    val label =
        when {
            msg.content.photos.isNotEmpty() ->
                appContext.getString(R.string.chats_photo)
            msg.content.files.isNotEmpty() -> msg.content.files.first().name.ifBlank {
                appContext.getString(R.string.chats_file)
            }
            else -> appContext.getString(R.string.chats_file)
        }
    // Progress is set to 0f before the save starts, so the indicator appears before the first
    // callback arrives.
    _state.update {
        it.copy(
            downloadProgress = ChatDownloadProgress(label, 0f),
        )
    }
    // runCatching turns any exception from the save into a Result, so the progress reset at the
    // end is still reached.
    val result = runCatching {
        ChatFileSave.saveMessageAttachment(
            context = appContext,
            httpClient = httpClient,
            msg = msg,
            chatHash = _state.value.openChat?.chatHash,
            onProgress = { p -> _state.update { it.copy(downloadProgress = p) } },
        )
    }
    result.onSuccess { saved ->
        val text =
            if (msg.content.photos.isNotEmpty()) {
                appContext.getString(R.string.chats_photo_downloaded)
            } else {
                appContext.getString(R.string.chats_file_downloaded_path, saved.displayPath)
            }
        // The notification and the snackbar's open action appear only when the save returned a
        // content URI; without one the action label is null.
        if (saved.contentUri != null) {
            ChatDownloadNotifier.showSaved(appContext, saved.displayPath, saved.contentUri, saved.mime)
        }
        _state.update {
            it.copy(
                snackbar =
                    ChatsSnackbar(
                        message = text,
                        actionLabel =
                            if (saved.contentUri != null) {
                                appContext.getString(R.string.chats_download_open)
                            } else {
                                null
                            },
                        openUri = saved.contentUri,
                        openMime = saved.mime,
                    ),
            )
        }
    }
    // If the exception has no message, its toString is shown instead.
    result.onFailure { e ->
        _state.update { it.copy(error = e.message ?: e.toString()) }
    }
    // This runs after either branch, so the indicator disappears on success and on failure alike.
    _state.update { it.copy(downloadProgress = null) }
}
