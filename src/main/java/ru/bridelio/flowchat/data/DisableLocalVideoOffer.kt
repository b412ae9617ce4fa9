package ru.bridelio.flowchat.data

import org.webrtc.SessionDescription

/**
 * This makes the same createOffer call as enableLocalVideoOffer, and callers must handle null.
 */
private suspend fun disableLocalVideoOffer(engine: ChatWebRtcEngine): SessionDescription? =
    engine.createOffer()
