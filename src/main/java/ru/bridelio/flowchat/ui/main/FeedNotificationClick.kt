/*
 * Handles a tap on a feed notification: if unread, it is marked read on the server, then the panel
 * closes, the item is flagged read in local state, and its post opens.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.data.FeedNotificationUi

internal suspend fun FeedViewModel.handleNotificationClick(notification: FeedNotificationUi) {
    if (!notification.read) {
        runCatching { repository.markNotificationRead(notification.id) }
    }
    // The local state is marked read even when the server call fails.
    _state.update { old ->
        old.copy(
            notificationsPanelOpen = false,
            notifications = old.notifications.map { item ->
                if (item.id == notification.id) item.copy(read = true) else item
            },
        )
    }
    // A blank hash means the notification has no linked post, so navigation is skipped.
    if (notification.postHash.isNotBlank()) {
        openPostByHash(notification.postHash)
    }
}
