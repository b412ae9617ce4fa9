/*
 * Draws one square cell of a lazy grid of shared chat media, chosen by index into items. A video
 * entry with a file shows a camera icon on a tinted tile and passes the entry to
 * ChatSharedMediaVideoClick on tap. Otherwise, an entry with a photo or sticker URL shows that
 * image cropped to the tile. On tap it calls onPhotoClick with photoUrls, this URL's position in
 * that list and the entry. An entry that fits neither case draws nothing.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatSharedMediaEntry
import ru.bridelio.flowchat.data.ChatSharedMediaKind
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal class ChatSharedMediaItemLambda(
    private val items: List<ChatSharedMediaEntry>,
    private val onVideoClick: (ChatFileAttachment, String?) -> Unit,
    private val photoUrls: List<String>,
    private val onPhotoClick: (List<String>, Int, ChatSharedMediaEntry) -> Unit,
    private val chatHash: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Indexes items directly, so index must be below items.size or this throws.
        val item = items[index]
        // Order matters: a VIDEO entry without a file is not dropped; it falls through to the
        // image branch if it has a photo or sticker URL.
        when {
            item.kind == ChatSharedMediaKind.VIDEO && item.file != null -> {
                // Clipping comes before background and clickable so the tint and the touch area
                // both follow the rounded corners.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(FlowChatLightColors.border.copy(alpha = 0.35f))
                        .clickable(onClick = ChatSharedMediaVideoClick(onVideoClick, item)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Videocam,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = FlowChatLightColors.primary,
                    )
                }
            }
            // Stickers are shown in the grid when there is no photo URL.
            (item.photoUrl ?: item.stickerUrl) != null -> {
                // The branch condition just checked this same expression, so the non-null
                // assertion holds; photoUrl wins over stickerUrl when both are set.
                val url = item.photoUrl ?: item.stickerUrl!!
                // indexOf gives -1 for a URL missing from photoUrls, such as a sticker's, and
                // coerceAtLeast turns that into 0, the first photo.
                val idx = photoUrls.indexOf(url).coerceAtLeast(0)
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onPhotoClick(photoUrls, idx, item) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    FlowChatAsyncImage(
                        model = FlowChatMedia.coilModel(url, chatHash, item.messageHash),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}
