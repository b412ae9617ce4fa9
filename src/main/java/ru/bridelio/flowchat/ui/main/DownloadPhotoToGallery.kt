/*
 * Downloads the photo at a URL into the gallery through PhotoSave and reports the outcome through
 * one of two callbacks instead of throwing.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.PhotoSave

internal suspend fun downloadPhotoToGallery(
    context: Context,
    client: OkHttpClient,
    url: String,
    state: FeedPhotoViewerState,
    onDownloaded: () -> Unit,
    onDownloadError: (String) -> Unit,
) {
    // runCatching turns any exception from the download into the failure branch; an error without
    // a message gets the localized fallback string instead.
    runCatching {
            // Blank chat or message hashes are passed as null rather than as empty text.
            PhotoSave.downloadToGallery(
                context = context,
                httpClient = client,
                url = url,
                chatHash = state.chatHash.takeIf { it.isNotBlank() },
                messageHash = state.messageHash.takeIf { it.isNotBlank() },
            )
        }
        .onSuccess { onDownloaded() }
        .onFailure { error ->
            onDownloadError(
                error.message ?: context.getString(R.string.chats_photo_download_error),
            )
        }
}
