/*
 * Clears the call manager's local video sink and releases the preview renderer when the effect
 * leaves composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

import ru.bridelio.flowchat.data.ChatCallManager

/** Прокладка для onDispose локального видео-превью. */
internal class LocalVideoSinkDisposable(
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        ChatCallManager.localVideoSink = null
        // Any exception thrown by release is caught and dropped.
        runCatching { renderer.release() }
    }
}
