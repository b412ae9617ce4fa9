/*
 * Creates a bot from the form fields held in Compose state, optionally uploads the chosen avatar,
 * and then clears the form and refreshes the bot list. Loading is raised at the start. Only the
 * failure branch lowers it here, while the success branch passes loading and the list to
 * reloadBots.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

suspend fun createBotFlow(
    loading: MutableState<Boolean>,
    repository: BotManageRepository,
    username: MutableState<String>,
    displayName: MutableState<String>,
    description: MutableState<String>,
    pendingCreateAvatar: MutableState<ByteArray?>,
    snackbarHostState: SnackbarHostState,
    bots: MutableState<List<BotManageItem>>,
) {
    loading.value = true
    runCatching {
        val bot = repository.createBot(
            username = username.value,
            displayName = displayName.value,
            description = description.value,
        )
        // A failed avatar upload is reported but does not fail creation, and the upload is tried
        // only when the returned botId is positive; showSnackbar suspends, so success handling
        // waits until that message is dismissed.
        pendingCreateAvatar.value?.let { avatar ->
            if (bot.botId > 0) {
                runCatching { repository.uploadBotAvatar(bot.botId, avatar) }
                    .onFailure {
                        snackbarHostState.showSnackbar(it.message ?: "Бот создан, но фото не загрузилось")
                    }
            }
        }
        bot
    }
        .onSuccess { bot ->
            username.value = ""
            displayName.value = ""
            description.value = ""
            pendingCreateAvatar.value = null
            // The API token the hint promises is shown once, with the confirmation.
            snackbarHostState.showSnackbar(if (bot.token.isBlank()) "Бот создан" else "Бот создан: ${bot.token}")
            reloadBots(loading, repository, bots, snackbarHostState)
        }
        .onFailure {
            snackbarHostState.showSnackbar(it.message ?: "Не удалось создать")
            // Loading has to be cleared here because reloadBots, which follows a success, is never
            // reached on failure.
            loading.value = false
        }
}
