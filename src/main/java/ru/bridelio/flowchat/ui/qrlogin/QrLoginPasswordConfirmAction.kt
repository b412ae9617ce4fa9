/*
 * Wraps the view model's confirm() call as a no-argument callback object.
 */
package ru.bridelio.flowchat.ui.qrlogin

internal class QrLoginPasswordConfirmAction(private val viewModel: QrLoginViewModel) : () -> Unit {
    override fun invoke() {
                                        viewModel.confirm()
                                    }
}
