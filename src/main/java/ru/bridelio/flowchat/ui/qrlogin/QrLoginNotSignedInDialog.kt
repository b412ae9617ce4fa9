package ru.bridelio.flowchat.ui.qrlogin

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

/** Tells the user that a QR login link needs a signed-in account in this app first. */
@Composable
fun QrLoginNotSignedInDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.qr_login_need_sign_in_title)) },
        text = { Text(stringResource(R.string.qr_login_need_sign_in_body)) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
        },
    )
}
