/*
 * Wraps a FeedRepository as a suspend function object; each call returns the list from
 * loadSavedMusic unchanged.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.SavedMusicTrackUi

internal class LoadSavedMusicReference(private val receiver: FeedRepository) :
    suspend () -> List<SavedMusicTrackUi> {

    override suspend fun invoke(): List<SavedMusicTrackUi> {
        return receiver.loadSavedMusic()
    }
}
