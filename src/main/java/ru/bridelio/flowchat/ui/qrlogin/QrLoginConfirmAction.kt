package ru.bridelio.flowchat.ui.qrlogin

/**
 * Same call as QrLoginConfirmAction2; both only invoke confirm().
 */
internal class QrLoginConfirmAction(private val viewModel: QrLoginViewModel) : () -> Unit {
    override fun invoke() {
                                    viewModel.confirm()
                                }
}
