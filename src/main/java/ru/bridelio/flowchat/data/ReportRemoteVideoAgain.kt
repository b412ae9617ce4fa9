package ru.bridelio.flowchat.data

/**
 * Identical to reportRemoteVideo; the flag passes straight to onRemoteVideoChanged.
 */
private fun reportRemoteVideoAgain(has: Boolean) {
        ChatCallManager.onRemoteVideoChanged(has)
    }
