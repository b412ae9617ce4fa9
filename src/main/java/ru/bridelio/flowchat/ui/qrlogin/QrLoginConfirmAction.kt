package ru.bridelio.flowchat.ui.qrlogin

/**
 * Same call as QrLoginPasswordConfirmAction; both only invoke confirm().
 */
internal class QrLoginConfirmAction(private val viewModel: QrLoginViewModel) : () -> Unit {
    override fun invoke() {
                                    viewModel.confirm()
                                }
}
