/*
 * Passes its arguments unchanged to ChatVideoThumb.ensure and returns that call's thumbnail file,
 * or null.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatVideoThumb

internal suspend fun ensureChatVideoThumb(
    context: Context,
    client: OkHttpClient,
    attachment: ChatFileAttachment,
    messageHash: String,
    chatHash: String,
): File? = ChatVideoThumb.ensure(context, client, attachment, messageHash, chatHash)
