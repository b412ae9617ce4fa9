/*
 * Adds the pack described by the first sticker in items to the user's collection, then reloads
 * that collection. Meanwhile the pack's key is marked as in progress, so its icon shows a spinner.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem
import ru.bridelio.flowchat.data.ChatStickerPackRef

internal suspend fun addPackToCollection(
    pack: StickerPackUi,
    addingPackKeyState: MutableState<String?>,
    mediaUpload: ChatMediaUpload,
    items: List<ChatStickerItem>,
    myStickersState: MutableState<List<ChatStickerItem>>,
) {
    addingPackKeyState.value = pack.key
    // A failed add is swallowed, and the reload and the clearing of the mark still run.
    runCatching {
        // With an empty items list, all three reference fields are null.
        mediaUpload.addStickerPackToMyCollection(
            ChatStickerPackRef(
                items.firstOrNull()?.packName,
                items.firstOrNull()?.source,
                items.firstOrNull()?.relativePath,
            ),
        )
    }
    // Keep the current collection if reloading it fails.
    val fetched = runCatching { mediaUpload.listMyStickers() }.getOrNull()
    myStickersState.value = fetched ?: myStickersState.value
    addingPackKeyState.value = null
}
