/*
 * Plain holder for a music entry's url, title, cover and saved flag.
 */
package ru.bridelio.flowchat.data

data class FeedMusicUi(
    val url: String,
    val title: String,
    val coverUrl: String,
    val isSaved: Boolean,
)
