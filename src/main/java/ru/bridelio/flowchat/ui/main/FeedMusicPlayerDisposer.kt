/*
 * Effect result that releases the shared feed music player when the effect is disposed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult

import ru.bridelio.flowchat.data.FeedMusicPlayer

private class FeedMusicPlayerDisposer : DisposableEffectResult {
    override fun dispose() {
        FeedMusicPlayer.release()
    }
}
