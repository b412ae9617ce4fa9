/*
 * Runs the account export inside the caller's coroutine, suspending until both the repository call
 * and the snackbar finish, with the exporting flag held true for that whole span.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AccountExportRepository

/**
 * Экспорт данных аккаунта: вызов [AccountExportRepository.exportAccountData], затем снекбар
 * с результатом или текстом ошибки; [exporting] сбрасывается по завершении.
 */
internal suspend fun CoroutineScope.exportAccount(
    exporting: MutableState<Boolean>,
    repository: AccountExportRepository,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    exporting.value = true
    try {
        // runCatching also catches CancellationException, so onFailure rethrows it to let scope
        // cancellation propagate rather than show a snackbar.
        runCatching { repository.exportAccountData(context) }
            .onSuccess { snackbarHostState.showSnackbar(context.getString(R.string.settings_export_data_done)) }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // A failure without a message falls back to the generic error string.
                snackbarHostState.showSnackbar(
                    throwable.message ?: context.getString(R.string.feed_error_generic)
                )
            }
    } finally {
        // Runs even on cancellation or rethrow, so the flag never stays stuck at true.
        exporting.value = false
    }
}
