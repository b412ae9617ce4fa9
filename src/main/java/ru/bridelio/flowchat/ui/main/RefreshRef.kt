/*
 * Callable that triggers the view model's refresh and serves as the empty state's retry action.
 */
package ru.bridelio.flowchat.ui.main

internal class RefreshRef(private val viewModel: ChatsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
