package ru.bridelio.flowchat.ui.main

import android.net.Uri

/**
 * Сообщение для snackbar'а экрана чатов.
 *
 * [actionLabel] — подпись действия, [openUri] и [openMime] — файл для открытия.
 */
data class ChatsSnackbar(
    val message: String,
    val actionLabel: String? = null,
    val openUri: Uri? = null,
    val openMime: String? = null,
)
