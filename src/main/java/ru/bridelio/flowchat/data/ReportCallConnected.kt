package ru.bridelio.flowchat.data

/**
 * Same ChatCallManager call as reportCallConnectedAgain; the two behave identically.
 */
private fun reportCallConnected() {
        ChatCallManager.onCallConnected()
    }
