/*
 * Clears the call manager's remote video sink and releases the remote renderer when the effect
 * leaves composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

import ru.bridelio.flowchat.data.ChatCallManager

/** Прокладка для onDispose удалённого видео-рендерера. */
internal class RemoteVideoSinkDisposable(
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        ChatCallManager.remoteVideoSink = null
        // Any exception thrown by release is caught and dropped.
        runCatching { renderer.release() }
    }
}
