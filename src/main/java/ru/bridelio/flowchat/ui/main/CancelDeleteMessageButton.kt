/*
 * Cancel action for the delete-message dialog, usable as a composable lambda slot, sharing the
 * dialog's target state with DeleteMessageButtons.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatMessageUi

internal class CancelDeleteMessageButton(
    private val deleteMessageTarget: MutableState<ChatMessageUi?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Setting the target to null clears the pending message without calling any delete
        // callback.
        TextButton(onClick = { deleteMessageTarget.value = null }) {
            Text(stringResource(R.string.cancel))
        }
    }
}
