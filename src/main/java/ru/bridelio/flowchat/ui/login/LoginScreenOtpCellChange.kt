/*
 * Wraps one OTP cell's text-change callback as a (String) -> Unit. It captures that cell's index
 * and the shared digits, callbacks and focus objects, and forwards each new value with them to
 * otpCellChanged.
 */
package ru.bridelio.flowchat.ui.login

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

/** Изменение значения ячейки OTP с номером [index]. */
class LoginScreenOtpCellChange(
    private val digits: List<String>,
    private val index: Int,
    private val onDigitsChange: (List<String>) -> Unit,
    private val focusManager: FocusManager,
    private val onComplete: (String) -> Unit,
    private val focusRequesters: List<FocusRequester>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        otpCellChanged(digits, index, onDigitsChange, focusManager, onComplete, focusRequesters, value)
    }
}
