/*
 * Binds one photo's position idx and its entry's messageHash to the shared URL list, passing all
 * three to onPhotoClick.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatSharedMediaEntry

private class ChatSharedMediaPhotoClick(
    private val onPhotoClick: (List<String>, Int, String) -> Unit,
    private val photoUrls: List<String>,
    private val idx: Int,
    private val entry: ChatSharedMediaEntry,
) : () -> Unit {
    override fun invoke() {
        onPhotoClick(photoUrls, idx, entry.messageHash)
    }
}
