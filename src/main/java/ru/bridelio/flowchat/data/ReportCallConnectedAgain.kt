package ru.bridelio.flowchat.data

/**
 * Identical to reportCallConnected, so a second call repeats onCallConnected.
 */
private fun reportCallConnectedAgain() {
        ChatCallManager.onCallConnected()
    }
