package ru.bridelio.flowchat.data

import org.webrtc.SessionDescription

/**
 * Suspends until the engine returns an offer; callers must handle null.
 */
private suspend fun enableLocalVideoOffer(engine: ChatWebRtcEngine): SessionDescription? =
    engine.createOffer()
