/*
 * Wraps SecurityViewModel.confirmDisable2fa as a no-argument function object for callbacks.
 */
package ru.bridelio.flowchat.ui.main

private class ConfirmDisable2faAction(private val viewModel: SecurityViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmDisable2fa()
}
