/*
 * Renders one SavedMusicRow for a lazy-list index by looking up the matching element of the held
 * items list.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.bridelio.flowchat.data.SavedMusicTrackUi

class SavedMusicItem(private val items: List<SavedMusicTrackUi>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // An index outside items throws IndexOutOfBoundsException.
        val ui = items[index]
        SavedMusicRow(ui)
    }
}
