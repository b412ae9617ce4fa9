/*
 * Renders the localized retry label for the photo viewer in white Inter text, using a string
 * resource from the chats section.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun RowScope.FeedPhotoViewerRetryText() {
    Text(
        stringResource(R.string.chats_photo_retry),
        color = Color.White,
        fontFamily = interFontFamily,
    )
}
