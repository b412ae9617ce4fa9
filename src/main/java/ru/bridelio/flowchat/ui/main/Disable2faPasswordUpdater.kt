/*
 * Forwards each text value to SecurityViewModel.updateDisable2faPassword as a one-argument
 * function object.
 */
package ru.bridelio.flowchat.ui.main

private class Disable2faPasswordUpdater(private val viewModel: SecurityViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.updateDisable2faPassword(text)
}
