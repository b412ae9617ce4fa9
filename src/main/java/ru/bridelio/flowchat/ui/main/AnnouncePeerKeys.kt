/*
 * Announces to the given peer through the client in a new coroutine of the receiver scope,
 * skipping blank hashes.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.bridelio.flowchat.data.DveExchangeClient

internal fun CoroutineScope.announcePeerKeys(
    client: DveExchangeClient,
    peerHash: String,
    missing: Boolean,
) {
    if (peerHash.isBlank()) return
    async { client.announceTo(peerHash, missing) }
}
