/*
 * Returns listSharedLibraryStickers from the given client unchanged and lets exceptions propagate.
 */
package ru.bridelio.flowchat.ui.components

import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem

internal suspend fun loadSharedStickers(mediaUpload: ChatMediaUpload): List<ChatStickerItem> =
    mediaUpload.listSharedLibraryStickers()
