/*
 * Like the peer announcement, but it targets the current user's hash, which is read from the view
 * model's session.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.bridelio.flowchat.data.DveExchangeClient

internal fun CoroutineScope.announceSelfKeys(
    client: DveExchangeClient,
    model: ChatsViewModel,
    missing: Boolean,
) {
    // With a blank user hash, no coroutine is started at all.
    if (model.session.userHash.isBlank()) return
    async { client.announceTo(model.session.userHash, missing) }
}
