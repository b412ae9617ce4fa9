/*
 * Uploads a chosen wallpaper file through the supplied suspend callback and stores the URL it
 * returns.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

import androidx.compose.runtime.MutableState

/** Загрузка выбранного файла обоев и сохранение полученного URL. */
internal suspend fun uploadWallpaper(
    onUploadWallpaper: suspend (Uri) -> String?,
    uri: Uri,
    uploading: MutableState<Boolean>,
    wallpaperUrl: MutableState<String>,
) {
    val url = onUploadWallpaper(uri)
    // Cleared even when no URL comes back.
    uploading.value = false
    // A null or blank result leaves the stored URL unchanged.
    if (!url.isNullOrBlank()) wallpaperUrl.value = url
}
