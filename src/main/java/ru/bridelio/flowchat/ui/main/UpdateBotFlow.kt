/*
 * Saves an edited bot name and description from Compose state, then confirms and refreshes the bot
 * list, or shows the error message.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

suspend fun updateBotFlow(
    repository: BotManageRepository,
    item: BotManageItem,
    botName: MutableState<String>,
    botDesc: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    loading: MutableState<Boolean>,
    bots: MutableState<List<BotManageItem>>,
) {
    // Unlike createBotFlow, loading is not raised before this request; it is only passed on to
    // reloadBots after a successful save.
    runCatching {
        repository.updateBot(
            item.id,
            botName.value,
            botDesc.value,
        )
    }
        .onSuccess {
            snackbarHostState.showSnackbar("Сохранено")
            reloadBots(loading, repository, bots, snackbarHostState)
        }
        .onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось сохранить") }
}
