/*
 * Display-ready saved track, holding plain strings and a saved flag.
 */
package ru.bridelio.flowchat.data

data class SavedMusicTrackUi(
    val postHash: String,
    val title: String,
    val authorName: String,
    val coverUrl: String,
    val musicUrl: String,
    val isSaved: Boolean,
)
