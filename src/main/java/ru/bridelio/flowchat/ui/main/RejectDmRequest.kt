/*
 * Rejects a DM request and always drops it from the shown list, whatever the call's outcome.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.DmRequestUi
import ru.bridelio.flowchat.data.DmRequestsRepository

internal suspend fun rejectDmRequest(
    repository: DmRequestsRepository,
    req: DmRequestUi,
    items: MutableState<List<DmRequestUi>>,
) {
    // Errors are swallowed, so the request disappears even if reject threw.
    runCatching { repository.reject(req.id) }
    items.value = items.value.filterNot { it.id == req.id }
}
