package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

/**
 * Loads the user's bots into bots. loading is cleared after either outcome; a failure keeps the
 * previous list and shows the error in the snackbar.
 */
suspend fun reloadBots(
    loading: MutableState<Boolean>,
    repository: BotManageRepository,
    bots: MutableState<List<BotManageItem>>,
    snackbarHostState: SnackbarHostState,
) {
    loading.value = true
    runCatching { repository.listBots() }
        .also { loading.value = false }
        .onSuccess { bots.value = it }
        .onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось загрузить ботов") }
}
