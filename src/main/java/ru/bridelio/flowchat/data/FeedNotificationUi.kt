/*
 * Holds a notification ready for display, with its creation time already rendered into the
 * timeLabel text.
 */
package ru.bridelio.flowchat.data

data class FeedNotificationUi(
    val id: Int,
    val type: String,
    val actorName: String,
    val actorIsModerator: Boolean,
    val actorIsPremium: Boolean,
    val postHash: String,
    val preview: String,
    val read: Boolean,
    val timeLabel: String,
)
