/*
 * Wraps the feed view model's clear-all-notifications call as a no-argument function object.
 */
package ru.bridelio.flowchat.ui.main

internal class ClearAllNotifications(
    private val viewModel: FeedViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearAllNotifications()
    }
}
