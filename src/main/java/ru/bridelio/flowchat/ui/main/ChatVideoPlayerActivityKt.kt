/*
 * Lets any Context open the chat video player with one call by forwarding to
 * ChatVideoPlayerActivity.start.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import ru.bridelio.flowchat.data.ChatFileAttachment

fun Context.startChatVideoPlayer(file: ChatFileAttachment, messageHash: String, chatHash: String) {
    ChatVideoPlayerActivity.start(this, file, messageHash, chatHash)
}
