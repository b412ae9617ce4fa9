/*
 * Holds one call's screen state: peer identity and avatar, media, role, phase, audio toggles,
 * connection timing and video flags. Every field is a val, so any update means building a new
 * instance.
 */
package ru.bridelio.flowchat.data

data class CallUiState(
    val callId: String,
    val chatHash: String,
    val peerHash: String,
    val peerName: String,
    val peerAvatarUrl: String = "",
    val peerAvatarColor: String = "#7c3aed",
    val peerAvatarLetters: String = "?",
    val media: String,
    val role: String,
    val phase: CallPhase,
    val statusText: String = "",
    val minimized: Boolean = false,
    val micMuted: Boolean = false,
    val speakerOn: Boolean = false,
    val wasConnected: Boolean = false,
    val wasVideoCall: Boolean = false,
    val connectedAtMs: Long = 0L,
    val durationSec: Int = 0,
    val completedLogSent: Boolean = false,
    val hasLocalVideo: Boolean = false,
    val hasRemoteVideo: Boolean = false,
    val reconnectAttempt: Int = 0
) {
    /**
     * True if any of four signals holds; media "audio" with all three flags false gives false.
     */
    val isVideo: Boolean get() = wasVideoCall || media == "video" || hasLocalVideo || hasRemoteVideo
}
