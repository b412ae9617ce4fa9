/*
 * Enumerates the QR login screen stages, in order: Confirm, Password, Success.
 */
package ru.bridelio.flowchat.ui.qrlogin

enum class QrLoginStep {
    Confirm,
    Password,
    Success,
}
