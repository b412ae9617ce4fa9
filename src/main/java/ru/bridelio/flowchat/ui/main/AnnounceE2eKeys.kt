/*
 * Starts key announcements for both the peer and the local user, each as its own coroutine that
 * the caller does not wait for.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.DveExchangeClient

internal fun CoroutineScope.announceE2eKeys(
    peerHash: String,
    model: ChatsViewModel,
    client: DveExchangeClient,
    missing: Boolean,
) {
    announcePeerKeys(client, peerHash, missing)
    announceSelfKeys(client, model, missing)
}
