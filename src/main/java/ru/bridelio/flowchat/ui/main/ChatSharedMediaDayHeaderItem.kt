/*
 * Wraps a day key so a lazy grid item can draw ChatSharedMediaDayHeader for it; scope goes unused.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ChatSharedMediaDayHeaderItem(
    private val ymd: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ChatSharedMediaDayHeader(ymd)
    }
}
