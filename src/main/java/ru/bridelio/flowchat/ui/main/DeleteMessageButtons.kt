/*
 * Builds the confirm actions for deleting the single message dmsg. A private chat gets two
 * buttons, delete-for-me through onDeleteForMe and delete-for-everyone through onDelete, while any
 * other chat gets one delete button that calls onDelete. Each button first sets
 * deleteMessageTarget, the state shared with CancelDeleteMessageButton, to null and then passes
 * the captured dmsg to its callback.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatMessageUi

internal class DeleteMessageButtons(
    private val isPrivateChat: Boolean,
    private val onDelete: (ChatMessageUi) -> Unit,
    private val dmsg: ChatMessageUi,
    private val onDeleteForMe: (ChatMessageUi) -> Unit,
    private val deleteMessageTarget: MutableState<ChatMessageUi?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isPrivateChat) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The target is cleared first, yet dmsg stays captured, so the callback still
                // receives the message.
                TextButton(onClick = {
                    deleteMessageTarget.value = null
                    onDeleteForMe(dmsg)
                }) { Text(stringResource(R.string.delete_for_me)) }

                TextButton(onClick = {
                    deleteMessageTarget.value = null
                    onDelete(dmsg)
                }) { Text(stringResource(R.string.delete_for_everyone)) }
            }
        } else {
            // Without the private-chat choice, this path always deletes through onDelete.
            TextButton(onClick = {
                deleteMessageTarget.value = null
                onDelete(dmsg)
            }) { Text(stringResource(R.string.delete)) }
        }
    }
}
