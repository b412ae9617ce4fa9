/*
 * Handles a key event for one OTP cell. When Backspace arrives while this cell is empty and it is
 * not the first cell, it copies the digit list and clears the previous cell. It then passes the
 * new list to applyOtpCells with focus moved to index - 1 and returns true to consume the event.
 * Any other key, a filled cell or index 0 returns false, so the event goes on to default handling.
 */
package ru.bridelio.flowchat.ui.login

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * Backspace в пустой ячейке OTP: стереть предыдущую ([index] - 1) и переместить фокус.
 */
private class LoginScreenOtpBackspaceHandler(
    private val digit: String,
    private val index: Int,
    private val digits: List<String>,
    private val onDigitsChange: (List<String>) -> Unit,
    private val focusManager: FocusManager,
    private val onComplete: (String) -> Unit,
    private val focusRequesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Backspace && digit.isEmpty() && index > 0) {
            val ds = digits.toMutableList()
            ds[index - 1] = ""
            applyOtpCells(
                onDigitsChange = onDigitsChange,
                focusManager = focusManager,
                onComplete = onComplete,
                focusRequesters = focusRequesters,
                digits = ds,
                nextFocusIndex = index - 1,
            )
            return true
        }
        return false
    }
}
