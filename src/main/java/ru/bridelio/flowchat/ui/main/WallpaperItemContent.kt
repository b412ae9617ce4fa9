/*
 * Draws one wallpaper preset of a lazy list as a selectable card 112 dp wide. The preset list, the
 * saved selection key and the shared URL state are captured once, and each item is drawn by its
 * index.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.data.ChatWallpaperPreset
import ru.bridelio.flowchat.data.ChatWallpapers

/** Invoke-операторы для lambda'ов lazy-элементов. */
internal class WallpaperItemContent(
    private val items: List<ChatWallpaperPreset>,
    private val selectedKey: String,
    private val wallpaperUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is read straight from the list, so it must lie within the list's range.
        val item = items[index]
        // An empty selection key marks no card as selected, whatever key a preset's URL yields.
        val selected = selectedKey.isNotEmpty() && ChatWallpapers.wallpaperKey(item.url) == selectedKey
        // Keyed on the URL state and the preset, so the same click handler is kept across
        // recompositions until one of them changes.
        val onSelect = remember(wallpaperUrl, item) {
            WallpaperPresetClick(item, wallpaperUrl)
        }
        StyleCard(
            title = item.title,
            selected = selected,
            onSelect = onSelect,
            modifier = Modifier.width(112.dp),
        ) {
            WallpaperPreviewContent(item)
        }
    }
}
