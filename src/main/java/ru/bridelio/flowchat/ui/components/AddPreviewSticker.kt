package ru.bridelio.flowchat.ui.components

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem
import ru.bridelio.flowchat.data.ChatStickerPackRef

internal suspend fun addPreviewSticker(
    stickers: List<ChatStickerItem>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    addingPreviewState: MutableState<Boolean>,
    selectedPreviewRelState: MutableState<String?>,
    previewStickersState: MutableState<List<ChatStickerItem>?>,
    mediaUpload: ChatMediaUpload,
    myStickersState: MutableState<List<ChatStickerItem>>,
) {
    addingPreviewState.value = true
    // An explicit selection wins over the first sticker. With no selection and an empty list,
    // nothing is added or sent and only the state is reset.
    val rel = selectedPreviewRelState.value ?: stickers.firstOrNull()?.relativePath
    if (rel != null) {
        // Previewed stickers that belong to a pack add that pack to the collection instead of being sent.
        val pack = previewStickersState.value?.firstOrNull { it.source != null || it.packName != null }
        // The reference takes packName and source from the found pack sticker but uses the selected
        // path.
        if (pack != null) {
            runCatching {
                mediaUpload.addStickerPackToMyCollection(
                    ChatStickerPackRef(
                        pack.packName,
                        pack.source,
                        rel,
                    ),
                )
            }
            val fetched = runCatching { mediaUpload.listMyStickers() }.getOrNull()
            myStickersState.value = fetched ?: myStickersState.value
            // This branch returns early, so it resets the state itself and never calls onPick or
            // onDismiss.
            addingPreviewState.value = false
            previewStickersState.value = null
            return
        }
        // For example, rel "a/b.webp" sends "[sticker:a/b.webp]".
        onPick("[sticker:$rel]")
        onDismiss()
    }
    addingPreviewState.value = false
    previewStickersState.value = null
}
