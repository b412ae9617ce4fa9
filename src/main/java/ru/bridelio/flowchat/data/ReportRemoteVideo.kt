package ru.bridelio.flowchat.data

/**
 * Forwards the flag unchanged, exactly as reportRemoteVideoAgain does.
 */
private fun reportRemoteVideo(has: Boolean) {
        ChatCallManager.onRemoteVideoChanged(has)
    }
