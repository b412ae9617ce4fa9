/*
 * Turns a shared-media entry into a no-argument click that passes its file and messageHash to
 * onVideoClick.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatSharedMediaEntry

internal class ChatSharedMediaVideoClick(
    private val onVideoClick: (ChatFileAttachment, String) -> Unit,
    private val entry: ChatSharedMediaEntry,
) : () -> Unit {
    override fun invoke() {
        // A null file returns early, so the click does nothing.
        onVideoClick(entry.file ?: return, entry.messageHash)
    }
}
