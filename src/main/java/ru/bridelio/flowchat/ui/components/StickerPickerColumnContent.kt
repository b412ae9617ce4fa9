/*
 * Shows a caption above a four-column scrolling grid of sticker thumbnails and lets the user pick
 * one for preview. Both MutableState holders come from the caller. Tapping a tile writes its
 * relativePath into selectedPreviewRel, which recomposes the grid so that tile gets the tinted
 * background. previewSubtitle is only read here. Selection is matched by relativePath, so stickers
 * sharing a path highlight together.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatStickerItem
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
private fun StickerPickerColumnContent(
    stickers: List<ChatStickerItem>,
    selectedPreviewRel: MutableState<String?>,
    previewSubtitle: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null subtitle falls back to the default preview subtitle string resource.
        Text(
            previewSubtitle.value ?: stringResource(R.string.chats_stickers_preview_subtitle),
        )
        // Height is capped at 260dp so the grid scrolls inside the column instead of growing with
        // the sticker count.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.heightIn(max = 260.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No key is given, so items are identified by position.
            items(stickers) { sticker ->
                val selected = selectedPreviewRel.value == sticker.relativePath
                Box(
                    modifier =
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) FlowChatLightColors.primary.copy(alpha = 0.16f) else FlowChatLightColors.surface)
                            .clickable {
                                // This only sets the selection, so tapping the selected tile again
                                // keeps it selected rather than clearing it.
                                selectedPreviewRel.value = sticker.relativePath
                            }.padding(4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The URL goes through FlowChatMedia.coilModel before loading, and a null
                    // contentDescription hides the image from accessibility services.
                    FlowChatAsyncImage(
                        model = FlowChatMedia.coilModel(sticker.url),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}
