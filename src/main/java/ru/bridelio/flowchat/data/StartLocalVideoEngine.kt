package ru.bridelio.flowchat.data

/**
 * Returns the engine's Boolean unchanged, so callers see whether startLocalVideo succeeded.
 */
private fun startLocalVideoEngine(engine: ChatWebRtcEngine): Boolean = engine.startLocalVideo()
