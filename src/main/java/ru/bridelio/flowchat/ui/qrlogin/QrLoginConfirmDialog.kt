/*
 * Drives a QR login approval dialog from a QrLoginViewModel created for each scanned token. The
 * dialog only renders the view model's state: the step chooses the title, the body and which
 * confirm action the button calls. The loading and checking2fa flags disable buttons and show
 * spinners, and errorMessage adds a line in the error colour under the body. User input goes back
 * through small action objects that call into the view model, and reaching the Success step is
 * what triggers onConfirm.
 */
package ru.bridelio.flowchat.ui.qrlogin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.QrLoginRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository

/**
 * Asks the signed-in user to confirm a web or desktop login for the scanned token, with the
 * account password when 2FA is on or the server asks for it. onConfirm runs once the server has
 * accepted; onDismiss when the user cancels.
 */
@Composable
fun QrLoginConfirmDialog(
    token: String,
    session: SavedSession,
    qrLoginRepository: QrLoginRepository,
    securityRepository: SecurityRepository,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // One view model per token, so a new scan starts from a fresh Confirm state.
    val viewModel: QrLoginViewModel = viewModel(
        key = "qr_login_$token",
        factory = QrLoginViewModel.Factory(qrLoginRepository, securityRepository, session, token),
    )
    // collectAsState recomposes the dialog on every new state the view model emits.
    val state by viewModel.state.collectAsState()
    // Keyed on the step, so onConfirm runs once when the step changes to Success, not on each
    // recomposition while it stays there.
    LaunchedEffect(state.step) {
        if (state.step == QrLoginStep.Success) onConfirm()
    }
    // Computed on each recomposition and used for the title, body, password field and confirm
    // action, so all four switch together.
    val passwordStep = state.step == QrLoginStep.Password
    // Back presses and outside taps are ignored while loading is true. The Cancel button is
    // disabled then as well, so nothing in this dialog closes it mid-request.
    AlertDialog(
        onDismissRequest = { if (!state.loading) onDismiss() },
        title = {
            Text(
                stringResource(
                    if (passwordStep) R.string.qr_login_password_title else R.string.qr_login_confirm_title
                )
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // While the 2FA status is being checked, a spinner replaces the body text, and the
                // confirm button stays disabled until the check ends.
                if (state.checking2fa) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.qr_login_checking))
                    }
                } else {
                    Text(
                        stringResource(
                            if (passwordStep) R.string.qr_login_password_body else R.string.qr_login_confirm_body
                        )
                    )
                }
                if (passwordStep) {
                    Spacer(Modifier.height(12.dp))
                    // The field is disabled while loading is true, so the password cannot change
                    // during that time.
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = QrLoginPasswordChangeHandler(viewModel),
                        label = { Text(stringResource(R.string.login_password_label)) },
                        singleLine = true,
                        enabled = !state.loading,
                        visualTransformation = if (state.passwordVisible) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        trailingIcon = {
                            IconButton(onClick = QrLoginTogglePasswordVisibleAction(viewModel)) {
                                QrLoginPasswordVisibilityIcon(state)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The error shows under either step's content, after the password field when there
                // is one.
                state.errorMessage?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = if (passwordStep) QrLoginPasswordConfirmAction(viewModel) else QrLoginConfirmAction(viewModel),
                enabled = !state.loading && !state.checking2fa,
            ) {
                // The spinner takes the label's place inside the disabled button, so the button
                // keeps its position while loading.
                if (state.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.qr_login_confirm_action))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.loading) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
