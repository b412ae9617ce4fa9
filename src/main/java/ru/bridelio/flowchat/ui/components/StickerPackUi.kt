/*
 * Immutable value grouping a sticker pack's key, title, optional source and items.
 */
package ru.bridelio.flowchat.ui.components

import ru.bridelio.flowchat.data.ChatStickerItem

internal data class StickerPackUi(
    val key: String,
    val title: String,
    val source: String?,
    val items: List<ChatStickerItem>
)
