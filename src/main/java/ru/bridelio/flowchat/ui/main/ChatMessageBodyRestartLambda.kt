/*
 * Lets the Compose runtime re-run a chat message body. The class captures the message content, its
 * callbacks, modifier and the $index, $count and $force values. When invoked with a Composer and
 * an Int, it passes all of them to restartChatMessageBody.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatMessageContent
import ru.bridelio.flowchat.data.ChatReplyUi

/** Перезапуск тела сообщения при рекомпозиции. */
class ChatMessageBodyRestartLambda(
    val content: ChatMessageContent, val text: String, val messageId: Long, val isOwn: Boolean, val client: okhttp3.OkHttpClient, val reply: ChatReplyUi?, val progress: Float?, val isSelected: Boolean, val chatHash: String, val header: (@Composable () -> Unit)?, val onOpen: ((ChatFileAttachment) -> Unit)?, val onRetry: ((String) -> Unit)?, val onSelect: ((String) -> Unit)?, val onDownload: ((ChatFileAttachment) -> Unit)?, val onCopy: ((String) -> Unit)?, val modifier: Modifier, val `$index`: Int, val `$count`: Int, val `$force`: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * p1 and p2 are cast to Composer and Int without a check, so arguments of any other type throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = restartChatMessageBody(content, text, messageId, isOwn, client, reply, progress, isSelected, chatHash, header, onOpen, onRetry, onSelect, onDownload, onCopy, modifier, `$index`, `$count`, `$force`, p1 as Composer, p2 as Int)
}
