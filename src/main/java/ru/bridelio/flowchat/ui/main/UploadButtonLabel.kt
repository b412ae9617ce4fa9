/*
 * Picks the content of an upload button label from the shared uploading state. While the state is
 * true it shows a 16 dp progress spinner. Otherwise it shows localized text in interFontFamily.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.interFontFamily

internal class UploadButtonLabel(val uploading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading uploading.value here makes the label recompose when an upload starts or ends.
        if (uploading.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp))
        } else {
            Text(stringResource(R.string.chat_appearance_own_photo), fontFamily = interFontFamily)
        }
    }
}
