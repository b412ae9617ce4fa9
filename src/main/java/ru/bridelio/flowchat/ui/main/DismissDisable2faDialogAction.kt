/*
 * Wraps SecurityViewModel.dismissDisable2faDialog as a no-argument function object for callbacks.
 */
package ru.bridelio.flowchat.ui.main

private class DismissDisable2faDialogAction(private val viewModel: SecurityViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissDisable2faDialog()
}
