/*
 * Draws the filled close icon for the feed photo viewer as a white glyph on a black circle at 45%
 * opacity, so it stands out against the photo beneath.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R

@Composable
internal fun FeedPhotoViewerCloseIcon() {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.feed_photo_close),
        modifier =
            Modifier
                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                .padding(8.dp),
        tint = Color.White,
    )
}
