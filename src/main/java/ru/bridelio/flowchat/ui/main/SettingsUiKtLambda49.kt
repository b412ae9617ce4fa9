/*
 * Binds one bot item, together with the repository and shared screen state, into a no-argument
 * callback that runs botManageItemAction for that item.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

/**
 * Each instance is tied to one item, so each bot needs its own instance; the MutableState fields
 * are shared references that the action reads live.
 */
class SettingsUiKtLambda49(
    private val scope: CoroutineScope,
    private val repository: BotManageRepository,
    private val item: BotManageItem,
    private val uploading: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val bots: MutableState<List<BotManageItem>>,
    private val busy: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        botManageItemAction(
            scope,
            repository,
            item,
            uploading,
            loading,
            snackbarHostState,
            bots,
            busy
        )
    }
}
