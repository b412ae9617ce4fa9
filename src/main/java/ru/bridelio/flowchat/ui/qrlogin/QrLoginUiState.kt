/*
 * Immutable snapshot of the QR login screen; its defaults give an empty token at the Confirm step,
 * with no password, loading or messages.
 */
package ru.bridelio.flowchat.ui.qrlogin

data class QrLoginUiState(
    val token: String = "",
    val step: QrLoginStep = QrLoginStep.Confirm,
    val requiresPassword: Boolean = false,
    val password: String = "",
    val passwordVisible: Boolean = false,
    val loading: Boolean = false,
    val checking2fa: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
