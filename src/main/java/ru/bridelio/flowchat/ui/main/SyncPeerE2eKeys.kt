/*
 * Passes the peer hash straight to syncE2eKeys, adding no checks or handling.
 */
package ru.bridelio.flowchat.ui.main

internal suspend fun ChatsViewModel.syncPeerE2eKeys(peerHash: String) {
    syncE2eKeys(peerHash)
}
