/*
 * Starts both sticker loads as child coroutines in the receiver scope and returns their results as
 * a pair, with my stickers first.
 */
package ru.bridelio.flowchat.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatStickerItem

/** Загружает «мои» и «шаренные» стикеры **параллельно**. */
internal suspend fun CoroutineScope.loadStickerPair(
    mediaUpload: ChatMediaUpload,
): Pair<List<ChatStickerItem>, List<ChatStickerItem>> {
    val myAsync = async { loadMyStickers(mediaUpload) }
    val sharedAsync = async { loadSharedStickers(mediaUpload) }
    // If a load fails, its await throws, so no partial pair is returned.
    return myAsync.await() to sharedAsync.await()
}
