/*
 * Wraps the feed view model's notifications panel toggle as a no-argument function object.
 */
package ru.bridelio.flowchat.ui.main

private class ToggleNotificationsPanel(
    private val viewModel: FeedViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleNotificationsPanel()
    }
}
