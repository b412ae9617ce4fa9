/*
 * Click handler that copies the preset url into the shared wallpaperUrl state, replacing any text
 * entered before.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatWallpaperPreset

internal class WallpaperPresetClick(
    val preset: ChatWallpaperPreset,
    val wallpaperUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        wallpaperUrl.value = preset.url
    }
}
