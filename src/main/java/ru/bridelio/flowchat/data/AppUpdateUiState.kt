/*
 * An immutable snapshot of the update screen: check and download status, the release found,
 * progress, the downloaded file and any error.
 */
package ru.bridelio.flowchat.data

import java.io.File

data class AppUpdateUiState(
    val checking: Boolean = false,
    val update: AppUpdateInfo? = null,
    val showDialog: Boolean = false,
    val showBanner: Boolean = false,
    val downloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadedApk: File? = null,
    val error: String? = null,
)
