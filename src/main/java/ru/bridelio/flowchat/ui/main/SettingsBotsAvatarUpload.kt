/*
 * Uploads avatar bytes for one bot while flagging the upload as in progress, then confirms and
 * reloads the bot list or shows the error.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

suspend fun settingsBotsAvatarUpload(
    uploading: MutableState<Boolean>,
    repository: BotManageRepository,
    targetId: Int?,
    bytes: ByteArray,
    snackbarHostState: SnackbarHostState,
    context: Context,
    loading: MutableState<Boolean>,
    bots: MutableState<List<BotManageItem>>,
) {
    uploading.value = true
    // A null targetId throws inside runCatching and so ends in the failure snackbar, which uses a
    // fixed text when the exception has no message.
    runCatching {
        repository.uploadBotAvatar(targetId!!, bytes)
    }.onSuccess { url ->
        snackbarHostState.showSnackbar(context.getString(R.string.settings_bots_avatar_upload_ok))
        // showSnackbar suspends until the snackbar is dismissed, so the reload starts only
        // afterwards.
        reloadBots(loading, repository, bots, snackbarHostState)
    }.onFailure { error ->
        snackbarHostState.showSnackbar(
            error.message ?: "Не удалось загрузить фото",
        )
    }
    uploading.value = false
}
