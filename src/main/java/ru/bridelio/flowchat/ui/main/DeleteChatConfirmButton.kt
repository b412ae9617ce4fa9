/*
 * Confirm action for the delete-chat dialog, usable as a composable lambda slot; it hides the
 * dialog through the shared flag and then runs the delete callback.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

internal class DeleteChatConfirmButton(
    private val onDeleteChat: () -> Unit,
    private val showDeleteChatDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is reset before onDeleteChat runs, so it reads false even if the callback
        // throws.
        TextButton(onClick = {
            showDeleteChatDialog.value = false
            onDeleteChat()
        }) { Text(stringResource(R.string.delete)) }
    }
}
