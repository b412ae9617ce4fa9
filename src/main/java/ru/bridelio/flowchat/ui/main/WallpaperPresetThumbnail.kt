/*
 * Shows the thumbUrl of a preset as a full-width image, 72 dp high and cropped to fill that space,
 * with the preset title as its content description.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatWallpaperPreset
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage

internal class WallpaperPresetThumbnail(val preset: ChatWallpaperPreset) {
    @Composable
    operator fun invoke() {
        // The URL is wrapped by FlowChatMedia.coilModel before loading. requestSizePx stays fixed
        // at 256, whatever width the image is drawn at.
        FlowChatAsyncImage(
            model = FlowChatMedia.coilModel(preset.thumbUrl),
            contentDescription = preset.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            contentScale = ContentScale.Crop,
            requestSizePx = 256,
        )
    }
}
