/*
 * Cancel action for the delete-chat dialog, packaged as an object that can be passed wherever a
 * composable lambda slot is expected.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

internal class CancelDeleteChatButton(
    private val showDeleteChatDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Cancelling only resets the shared flag to false and calls no delete callback.
        TextButton(onClick = { showDeleteChatDialog.value = false }) {
            Text(stringResource(R.string.cancel))
        }
    }
}
