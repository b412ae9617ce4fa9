/*
 * Accepts a pending DM request through the repository and removes it from the shown list only when
 * the response reports ok; otherwise it shows a generic error snackbar.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.DmRequestUi
import ru.bridelio.flowchat.data.DmRequestsRepository

internal suspend fun acceptDmRequest(
    snackbarHostState: SnackbarHostState,
    context: Context,
    repository: DmRequestsRepository,
    req: DmRequestUi,
    items: MutableState<List<DmRequestUi>>,
) {
    // An exception from the accept call counts as failure, so the list stays unchanged.
    val ok = runCatching { repository.accept(req.id).optBoolean("ok") }.getOrDefault(false)
    if (ok) {
        items.value = items.value.filterNot { it.id == req.id }
    } else {
        snackbarHostState.showSnackbar(context.getString(R.string.feed_error_generic))
    }
}
