package ru.bridelio.flowchat.data

fun ChatMessageUi.replyPreviewText(): String =
    replyTo?.preview?.trim()?.takeIf { it.isNotEmpty() }
        ?: ChatMessageParser.previewLabel(content = content, rawFallback = text)

/**
 * Optimistic if pending, if the hash has the "android_" prefix, or if a non-blank clientTempId
 * sits next to a hash that isServerMessageHash rejects.
 */
fun ChatMessageUi.isClientOptimistic(): Boolean =
    isPending ||
        messageHash.startsWith("android_") ||
        ((clientTempId?.trim() ?: "").isNotEmpty() && !isServerMessageHash(messageHash))

/** Стабильный ключ элемента в списке: clientTempId, иначе messageHash. */
fun ChatMessageUi.stableListKey(): String =
    clientTempId?.trim()?.takeIf { it.isNotEmpty() } ?: messageHash

/**
 * Hash первого непрочитанного входящего сообщения.
 * [unreadN] — число непрочитанных входящих.
 */
fun firstUnreadIncomingHash(
    messages: List<ChatMessageUi>,
    unreadN: Int,
): String? {
    val n = unreadN
    if (n <= 0 || messages.isEmpty()) return null
    val incoming = messages.filter { !it.isOutgoing && !it.isSystem }
    if (incoming.isEmpty()) return null
    // Counts back n from the end of the incoming list. With 10 incoming and unreadN 3 the index is
    // 7; an unreadN above the size clamps to the first incoming.
    val idx = (incoming.size - n).coerceAtLeast(0)
    return incoming.getOrNull(idx)?.messageHash?.trim()?.takeIf { it.isNotEmpty() }
}

/** Строит ленту с разделителями даты и «Новые сообщения». */
fun buildChatRoomListItems(
    messages: List<ChatMessageUi>,
    unreadStartHash: String? = null,
): List<ChatRoomListItem> {
    val unreadHash = unreadStartHash?.trim().orEmpty()
    var lastDay = ""
    return buildList {
        messages.forEachIndexed { index, message ->
            val day = message.dayYmd
            // An empty dayYmd adds no separator and leaves lastDay unchanged, so the next dated
            // message is compared with the earlier date.
            if (day.isNotEmpty() && day != lastDay) {
                add(ChatRoomListItem.DaySeparator(FeedDateFormat.formatDaySeparator(day), day))
                lastDay = day
            }
            // Placed after any day separator and directly before the matching message. A blank
            // hash never matches.
            if (unreadHash.isNotEmpty() && message.messageHash == unreadHash) {
                add(ChatRoomListItem.UnreadSeparator(startHash = unreadHash))
            }
            // index is the position in messages, not in the built list.
            add(ChatRoomListItem.Message(index, message))
        }
    }
}
