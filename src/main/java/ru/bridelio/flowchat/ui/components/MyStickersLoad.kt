/*
 * Returns mediaUpload.listMyStickers() unchanged, so any exception it throws reaches the caller.
 */
package ru.bridelio.flowchat.ui.components

import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem

internal suspend fun loadMyStickers(mediaUpload: ChatMediaUpload): List<ChatStickerItem> =
    mediaUpload.listMyStickers()
