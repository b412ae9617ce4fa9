package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

@Composable
private fun CancelDeleteChatButton(confirmDeleteDeleted: MutableState<Boolean>) {
    // Only clears the shared flag. No delete callback is passed here, so this button never
    // deletes.
    TextButton(onClick = { confirmDeleteDeleted.value = false }) {
        Text(stringResource(R.string.host_auth_cancel))
    }
}
