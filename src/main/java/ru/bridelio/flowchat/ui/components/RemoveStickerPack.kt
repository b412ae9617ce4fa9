/*
 * Marks a pack as being removed, asks the upload client to drop it, then reloads the sticker list,
 * clearing the marker on every exit path.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem
import ru.bridelio.flowchat.data.ChatStickerPackRef

/** Убирает пак из коллекции и перезагружает список «мои» стикеры. */
internal suspend fun removeStickerPack(
    mediaUpload: ChatMediaUpload,
    groupKey: String,
    items: List<ChatStickerItem>,
    removingPackKey: MutableState<String?>,
    myStickers: MutableState<List<ChatStickerItem>>,
) {
    val upload = mediaUpload
    removingPackKey.value = groupKey
    val removed = runCatching {
        // The pack reference is built from the first item only, so an empty list yields a null
        // name and a null source.
        val ref = ChatStickerPackRef(
            items.firstOrNull()?.packName,
            items.firstOrNull()?.source,
        )
        upload.removeStickerPackFromMyCollection(ref)
    }.getOrDefault(false)
    if (!removed) {
        removingPackKey.value = null
        return
    }
    // If the reload fails, the previous list is kept instead of being cleared.
    val next = runCatching { upload.listMyStickers() }.getOrDefault(myStickers.value)
    myStickers.value = next
    removingPackKey.value = null
}
