/*
 * A text button confirms chat deletion by setting the caller-owned confirmation flag to false and
 * then invoking the delete callback.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

@Composable
private fun ConfirmDeleteChatButton(
    onDeleteChat: () -> Unit,
    confirmDeleteDeleted: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            confirmDeleteDeleted.value = false
            onDeleteChat()
        },
    ) { Text(stringResource(R.string.chat_delete_chat_confirm)) }
}
