/*
 * Adapts the view model's password update into a (String) -> Unit callback that forwards each new
 * value.
 */
package ru.bridelio.flowchat.ui.qrlogin

internal class QrLoginPasswordChangeHandler(private val viewModel: QrLoginViewModel) : (String) -> Unit {
    override fun invoke(password: String) {
                                viewModel.onPasswordChange(password)
                            }
}
