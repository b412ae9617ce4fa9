package ru.bridelio.flowchat.data

/**
 * Прогрев фабрики WebRTC; ошибки игнорируются.
 */
suspend fun prewarmWebRtc() {
    // Failures of ensureWebRtc and of warm-up are both swallowed.
    runCatching { ChatCallManager.ensureWebRtc().warmUpFactory() }
}
