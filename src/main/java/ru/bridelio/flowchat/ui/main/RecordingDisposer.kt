/*
 * Cleanup for a Compose DisposableEffect: on disposal it stops any recording in progress, keeping
 * what was recorded, then reports recording as off.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult
import ru.bridelio.flowchat.data.ChatVoiceRecorder

internal class RecordingDisposer(
    private val recorder: ChatVoiceRecorder,
    private val onRecordingChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (recorder.isRecording) {
            recorder.stop(discard = false)
        }
        // Reported even when nothing was recording, so the caller's state always resets.
        onRecordingChange(false)
    }
}
