package ru.bridelio.flowchat.data

/**
 * Any result of stopLocalVideo is dropped, so callers get nothing back.
 */
private fun stopLocalVideoEngine(engine: ChatWebRtcEngine) {
    engine.stopLocalVideo()
}
