/*
 * Labels the preview's add button, switching to the adding text while the shared flag is true,
 * which shows the user that the add is in progress.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

@Composable
fun RowScope.AddPreviewButtonLabel(addingPreviewState: MutableState<Boolean>) {
    Text(
        if (addingPreviewState.value) {
            stringResource(R.string.chats_stickers_preview_adding)
        } else {
            stringResource(R.string.chats_stickers_preview_add)
        },
    )
}
