/*
 * Adapts the view model's password visibility toggle into a no-argument callback for UI controls.
 */
package ru.bridelio.flowchat.ui.qrlogin

internal class QrLoginTogglePasswordVisibleAction(private val viewModel: QrLoginViewModel) : () -> Unit {
    override fun invoke() {
                                    viewModel.togglePasswordVisible()
                                }
}
