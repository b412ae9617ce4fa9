/*
 * Adapts the feed view model's notification click handler into a function object that takes the
 * clicked notification.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedNotificationUi

internal class NotificationClick(
    private val viewModel: FeedViewModel
) : (FeedNotificationUi) -> Unit {
    override fun invoke(notification: FeedNotificationUi) {
        viewModel.onNotificationClick(notification)
    }
}
