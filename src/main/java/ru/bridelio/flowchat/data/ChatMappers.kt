/*
 * Turns FlowChat API JSON (array responses and push payloads) into chat-list and message UI
 * models, and applies in-memory updates such as reads, reactions, and new or outgoing messages.
 * Message text and last-message previews go through ChatMessageParser.parsePossiblyE2e, so
 * encrypted payloads arrive already decoded with an isE2e flag; rematerializeE2e later retries
 * messages still showing a placeholder. Update functions never mutate their input: they map the
 * list and copy matching items. Chat-list results pass through sortChats, which puts
 * self-favorites first, then pinned chats, then the rest newest first by lastMessageTs.
 */
package ru.bridelio.flowchat.data

import java.time.Instant
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.crypto.E2eRuntime

/** Разбор API FlowChat в UI. */
object ChatMappers {

    /**
     * Accepts either a parsed JSONArray or its JSON text; any other type, or a string that fails
     * to parse, yields an empty list. Entries that are not objects or lack chat_hash are dropped,
     * and the result is sorted with no pinned set.
     */
    fun parseChatsArray(raw: Any?, viewerHash: String): List<ChatListItemUi> {
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        } ?: return emptyList()
        return (0 until arr.length())
            .mapNotNull { parseChatItem(arr.optJSONObject(it), viewerHash) }
            .let { sortChats(it) }
    }

    fun parseChatItem(obj: JSONObject?, viewerHash: String): ChatListItemUi? {
        // Null or hashless entries are skipped by the mapNotNull callers rather than raising.
        if (obj == null) return null
        val chatHash = obj.optString("chat_hash").trim()
        if (chatHash.isEmpty()) return null
        // optBoolean covers JSON booleans and the strings "true"/"false"; the optString check also
        // catches the string "1" and the number 1, because optString stringifies numbers.
        val isGroup = obj.optBoolean("is_group") || obj.optString("is_group") == "1"
        val peerType = obj.optString("peer_type").trim().lowercase()
        val isDeletedAccount = obj.optBoolean("is_deleted_account") ||
            obj.optString("is_deleted_account") == "1"
        val isBlockedAccount = obj.optBoolean("is_blocked_account") ||
            obj.optString("is_blocked_account") == "1"
        val accountStatus = obj.optString("account_status").trim()
        val isSelfChat = obj.optBoolean("is_self_chat") || obj.optString("is_self_chat") == "1"
        val contactHash = obj.optString("contact_hash").trim()
        val peerName = obj.optString("name")
        // The resolved kind drives the avatar, name, letters, colour, online, last-seen and bot
        // fields below, so server values for those are overridden for deleted or blocked peers.
        val peerKind = ChatPeerResolver.resolve(
            isGroup = isGroup,
            peerType = peerType,
            isSelfChatFlag = isSelfChat,
            isDeletedAccountFlag = isDeletedAccount,
            isBlockedAccountFlag = isBlockedAccount,
            accountStatus = accountStatus,
            contactHash = contactHash,
            name = peerName,
        )
        val isBlockedOrDeleted =
            peerKind == ChatPeerResolver.PeerKind.DELETED_ACCOUNT ||
                peerKind == ChatPeerResolver.PeerKind.BLOCKED_ACCOUNT
        val isSelfFavorites = peerKind == ChatPeerResolver.PeerKind.SELF_FAVORITES
        val groupAvatarRaw = obj.optString("group_avatar_url").trim()
        // Favorites and deleted/blocked peers get an empty URL; a group prefers group_avatar_url
        // and falls back to avatar_url when it is blank.
        val avatarUrl = when {
            isSelfFavorites || isBlockedOrDeleted -> ""
            isGroup && groupAvatarRaw.isNotEmpty() -> FeedMappers.resolveMediaUrl(groupAvatarRaw)
            else -> FeedMappers.resolveMediaUrl(obj.optString("avatar_url"))
        }
        val lastMessageSenderHash = obj.optString("last_message_sender_hash").trim()
        val lastMessageRead = obj.optBoolean("last_message_is_read") ||
            obj.optString("last_message_is_read") == "1"
        val isChannel = obj.optBoolean("is_channel") ||
            obj.optString("is_channel") == "1"
        val isBot = obj.optBoolean("is_bot") ||
            obj.optString("is_bot") == "1" ||
            obj.optBoolean("contact_is_bot") ||
            obj.optString("contact_is_bot") == "1"
        val botDescription = obj.optString("bot_description").trim()
        val isMuted = obj.optBoolean("is_muted") ||
            obj.optString("is_muted") == "1"
        // Deleted or blocked peers always show the resolver's name even when the server sent one;
        // a blank group name becomes "Группа", and a blank non-group name is left to the resolver.
        val name = when {
            isBlockedOrDeleted -> ChatPeerResolver.displayNameRu(peerKind, peerName)
            peerName.isBlank() -> if (isGroup) "Группа" else ChatPeerResolver.displayNameRu(peerKind, peerName)
            else -> peerName
        }
        val avatarLetters = when (peerKind) {
            ChatPeerResolver.PeerKind.DELETED_ACCOUNT -> "?"
            ChatPeerResolver.PeerKind.BLOCKED_ACCOUNT -> "✕"
            else -> obj.optString("avatar").ifBlank { "?" }.take(2)
        }
        val avatarColor = when (peerKind) {
            ChatPeerResolver.PeerKind.DELETED_ACCOUNT -> "#9ca3af"
            ChatPeerResolver.PeerKind.BLOCKED_ACCOUNT -> "#ef4444"
            else -> obj.optString("avatar_color").ifBlank { "#7c3aed" }
        }
        val isOnline = !isBlockedOrDeleted && (obj.optBoolean("is_online") || obj.optString("is_online") == "1")
        // Negative unread counts from the server are clamped to 0.
        val unread = obj.optInt("unread_count", 0).coerceAtLeast(0)
        val lastMessage = obj.optString("last_message")
        // The last message may be an E2E wire string; the sender hash is passed as a hint for
        // decoding, and only the parsed content is kept here.
        val lastContent = ChatMessageParser.parsePossiblyE2e(
            raw = lastMessage,
            fallbackPhotos = obj.optJSONArray("last_message_photos"),
            senderHashHint = lastMessageSenderHash,
        ).content
        var preview = ChatMessageParser.previewLabel(lastContent, lastMessage)
        // When the label is blank but the server listed attached photos, "Фото" is shown instead;
        // otherwise the preview stays empty.
        if (preview.isBlank()) {
            preview = if ((obj.optJSONArray("last_message_photos")?.length() ?: 0) > 0) "Фото" else ""
        }
        val lastMessageTime = obj.optString("last_message_time")
        val lastMessageTs = obj.optLong("last_message_ts", 0L)
        // Last-seen is dropped for deleted or blocked peers, and blank values become null.
        val contactLastSeen = if (!isBlockedOrDeleted) {
            obj.optString("contact_last_seen").trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }
        return ChatListItemUi(
            chatHash = chatHash,
            contactHash = contactHash,
            name = name,
            avatarLetters = avatarLetters,
            avatarColor = avatarColor,
            avatarUrl = avatarUrl,
            isOnline = isOnline,
            unreadCount = unread,
            lastMessage = preview,
            lastMessageTime = lastMessageTime,
            lastMessageTs = lastMessageTs,
            lastMessageSenderHash = lastMessageSenderHash,
            lastMessageOutgoing = lastMessageSenderHash.isNotEmpty() && lastMessageSenderHash == viewerHash,
            lastMessageIsRead = lastMessageRead && lastMessageSenderHash == viewerHash,
            isGroup = isGroup,
            isSelfChat = isSelfFavorites,
            groupAvatarUrl = if (isGroup) avatarUrl else "",
            contactLastSeen = contactLastSeen,
            isChannel = isChannel,
            isBot = !isBlockedOrDeleted && isBot,
            botDescription = if (isBlockedOrDeleted) "" else botDescription,
            role = obj.optString("role").ifBlank { "member" },
            isMuted = isMuted,
            isDeletedAccount = peerKind == ChatPeerResolver.PeerKind.DELETED_ACCOUNT,
            isBlockedAccount = peerKind == ChatPeerResolver.PeerKind.BLOCKED_ACCOUNT,
        )
    }

    /**
     * Same input rules as parseChatsArray, but the server order is kept and nothing is sorted.
     */
    fun parseMessagesArray(raw: Any?, viewerHash: String): List<ChatMessageUi> {
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        } ?: return emptyList()
        return (0 until arr.length())
            .mapNotNull { parseMessage(arr.optJSONObject(it), viewerHash) }
    }

    /**
     * Push variant of parseMessage: isRead always starts false, readAckFromViewer is set only for
     * the viewer's own messages, and temp_id has no client_message_id fallback.
     */
    fun parseMessageFromPush(data: JSONObject, viewerHash: String): ChatMessageUi? {
        val messageHash = data.optString("message_hash").trim()
        if (messageHash.isEmpty()) return null
        val senderHash = data.optString("sender_hash").trim()
        val raw = data.optString("message").trim()
        val parsed = ChatMessageParser.parsePossiblyE2e(
            raw = raw,
            fallbackPhotos = data.optJSONArray("photos"),
            senderHashHint = senderHash,
        )
        val content = parsed.content
        val createdAt = FeedDateFormat.parse(data.optString("created_at"))
        var messageType = data.optString("message_type").trim()
        // message_type falls back to type; only the exact value "system" marks a system message.
        if (messageType.isBlank()) messageType = data.optString("type").trim()
        val isSystem = messageType == "system"
        val senderName = resolveSenderName(data)
        // Media-only or otherwise textless content gets a preview label so the bubble text is
        // never blank.
        val textLabel = content.text.ifBlank {
            ChatMessageParser.previewLabel(content, raw)
        }
        return ChatMessageUi(
            messageHash = messageHash,
            senderHash = senderHash,
            senderName = senderName,
            text = textLabel,
            content = content,
            createdAt = createdAt?.timeHm ?: "",
            dayYmd = createdAt?.ymd ?: "",
            reactions = parseReactions(data.optJSONArray("reactions"), viewerHash),
            replyTo = parseReplyTo(data.optJSONObject("reply_to")),
            isOutgoing = senderHash == viewerHash && !isSystem,
            isRead = false,
            readAckFromViewer = senderHash == viewerHash,
            clientTempId = data.optString("temp_id").trim().takeIf { it.isNotEmpty() },
            viewOnce = data.optBoolean("view_once"),
            ttlSeconds = data.optInt("ttl_seconds").takeIf { it > 0 },
            viewedAt = data.optString("viewed_at").trim().takeIf { it.isNotEmpty() },
            isSystem = isSystem,
            senderAvatarUrl = FeedMappers.resolveMediaUrl(data.optString("avatar_url")),
            replyMarkup = parseReplyMarkup(data.optJSONObject("reply_markup")),
            isE2e = parsed.isE2e,
            e2eWire = if (parsed.isE2e) raw else "",
        )
    }

    /**
     * Tries sender_name, then the non-blank first and last names joined by a space, then username
     * with a leading "@" removed, and finally "?". For example, first "Ann" and a blank last name
     * give "Ann".
     */
    fun resolveSenderName(obj: JSONObject): String {
        obj.optString("sender_name").trim().takeIf { it.isNotEmpty() }?.let { return it }
        val full = listOf(obj.optString("first_name"), obj.optString("last_name"))
            .filter { it.isNotBlank() }
            .joinToString(" ")
        if (full.isNotBlank()) return full
        return obj.optString("username").trim().removePrefix("@").ifBlank { "?" }
    }

    /** Inline-клавиатура бота: кнопки без текста или без callback_data / http(s)-ссылки пропускаются. */
    fun parseReplyMarkup(obj: JSONObject?): BotReplyMarkupUi? {
        // Rows that end up with no usable buttons are dropped, and the whole markup is null when
        // no rows remain, so callers can test a single null.
        if (obj == null) return null
        val rows = obj.optJSONArray("inline_keyboard") ?: return null
        val keyboard = mutableListOf<List<BotInlineButtonUi>>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONArray(i) ?: continue
            val buttons = mutableListOf<BotInlineButtonUi>()
            for (j in 0 until row.length()) {
                val button = row.optJSONObject(j) ?: continue
                val text = button.optString("text").trim()
                if (text.isEmpty()) continue
                val callbackData = button.optString("callback_data").takeIf { it.isNotEmpty() }
                val url = button.optString("url").trim()
                    .takeIf { it.startsWith("http://") || it.startsWith("https://") }
                if (callbackData != null || url != null) {
                    buttons.add(BotInlineButtonUi(text, callbackData, url))
                }
            }
            if (buttons.isNotEmpty()) keyboard.add(buttons)
        }
        if (keyboard.isEmpty()) return null
        return BotReplyMarkupUi(keyboard)
    }

    /**
     * Array-entry counterpart of parseMessageFromPush; it takes the read state from the server and
     * accepts client_message_id as the temp id.
     */
    private fun parseMessage(obj: JSONObject?, viewerHash: String): ChatMessageUi? {
        if (obj == null) return null
        val messageHash = obj.optString("message_hash").trim()
        if (messageHash.isEmpty()) return null
        val senderHash = obj.optString("sender_hash").trim()
        val senderName = resolveSenderName(obj)
        val raw = obj.optString("message").trim()
        val parsed = ChatMessageParser.parsePossiblyE2e(
            raw = raw,
            fallbackPhotos = obj.optJSONArray("photos"),
            senderHashHint = senderHash,
        )
        val content = parsed.content
        val isReadFlag = obj.optBoolean("is_read") || obj.optString("is_read") == "1"
        val isOutgoing = senderHash == viewerHash
        // A message is marked as read-acknowledged by the viewer when it is the viewer's own or
        // the server says so.
        val readAckFromViewer = isOutgoing || obj.optBoolean("read_ack_from_viewer") ||
            obj.optString("read_ack_from_viewer") == "1"
        val createdAt = FeedDateFormat.parse(obj.optString("created_at"))
        var messageType = obj.optString("message_type").trim()
        if (messageType.isBlank()) messageType = obj.optString("type").trim()
        val isSystem = messageType == "system"
        val plainFromContent = content.text
        val textLabel = plainFromContent.ifBlank {
            ChatMessageParser.previewLabel(content, raw)
        }
        return ChatMessageUi(
            messageHash = messageHash,
            senderHash = senderHash,
            senderName = senderName,
            text = textLabel,
            content = content,
            createdAt = createdAt?.timeHm ?: "",
            dayYmd = createdAt?.ymd ?: "",
            reactions = parseReactions(obj.optJSONArray("reactions"), viewerHash),
            replyTo = parseReplyTo(obj.optJSONObject("reply_to")),
            isOutgoing = isOutgoing && !isSystem,
            isRead = isReadFlag,
            readAckFromViewer = readAckFromViewer,
            clientTempId = obj.optString("temp_id").trim().ifBlank {
                obj.optString("client_message_id").trim()
            }.takeIf { it.isNotEmpty() },
            viewOnce = obj.optBoolean("view_once"),
            ttlSeconds = obj.optInt("ttl_seconds").takeIf { it > 0 },
            viewedAt = obj.optString("viewed_at").trim().takeIf { it.isNotEmpty() },
            isSystem = isSystem,
            senderAvatarUrl = FeedMappers.resolveMediaUrl(obj.optString("avatar_url")),
            replyMarkup = parseReplyMarkup(obj.optJSONObject("reply_markup")),
            isE2e = parsed.isE2e,
            e2eWire = if (parsed.isE2e) raw else "",
        )
    }

    /**
     * Retries decoding only for messages whose text is still the "Сообщение" placeholder or a raw
     * "fce2e:" wire string. The wire is e2eWire or, failing that, the text itself when it starts
     * with "fce2e:". A decode that again yields the placeholder or wire leaves the message
     * untouched. When nothing changes, the original list instance is returned, so callers can skip
     * updates by identity.
     */
    fun rematerializeE2e(messages: List<ChatMessageUi>): List<ChatMessageUi> {
        var changed = false
        val next = messages.map { msg ->
            val wire = msg.e2eWire.ifBlank { if (msg.text.startsWith("fce2e:")) msg.text else "" }
            if (wire.isBlank() || (msg.text != "Сообщение" && !msg.text.startsWith("fce2e:"))) {
                return@map msg
            }
            // Only the first component of the decode result, the plaintext, is used.
            val (plain) = E2eRuntime.decodeIncoming(wire, msg.senderHash)
            if (plain == "Сообщение" || plain.startsWith("fce2e:")) return@map msg
            changed = true
            // Decoded plaintext is parsed with no fallback photos, and an empty text is replaced
            // by its preview label as in parseMessage.
            val content = ChatMessageParser.parse(plain, null)
            val label = content.text.ifBlank { ChatMessageParser.previewLabel(content, plain) }
            msg.copy(text = label, content = content)
        }
        return if (changed) next else messages
    }

    private fun parseReplyTo(obj: JSONObject?): ChatReplyUi? {
        // A reply without a message_hash is treated as no reply.
        if (obj == null) return null
        val hash = obj.optString("message_hash").trim()
        if (hash.isEmpty()) return null
        return ChatReplyUi(
            messageHash = hash,
            senderHash = obj.optString("sender_hash").trim(),
            senderName = obj.optString("sender_name").trim(),
            preview = obj.optString("preview").trim(),
        )
    }

    /**
     * Only the viewer's own message with that hash is marked read; incoming messages with the same
     * hash are left alone.
     */
    fun applyOutgoingRead(messages: List<ChatMessageUi>, messageHash: String): List<ChatMessageUi> =
        messages.map { item ->
            if (item.isOutgoing && item.messageHash == messageHash) item.copy(isRead = true) else item
        }

    /**
     * The chat's read tick is set only when its last message is outgoing.
     */
    fun applyChatListOutgoingRead(chats: List<ChatListItemUi>, chatHash: String): List<ChatListItemUi> =
        chats.map { item ->
            if (item.chatHash != chatHash || !item.lastMessageOutgoing) item
            else item.copy(lastMessageIsRead = true)
        }

    /**
     * Incoming hashes are trimmed and blanks removed, while message hashes are compared as stored.
     * An empty collection returns the same list instance.
     */
    fun markReadAckFromViewer(
        messages: List<ChatMessageUi>,
        hashes: Collection<String>,
    ): List<ChatMessageUi> {
        if (hashes.isEmpty()) return messages
        val set = hashes.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return messages.map { item ->
            if (item.messageHash in set) item.copy(readAckFromViewer = true) else item
        }
    }

    /**
     * The count is the number of non-blank user hashes but never below 1, so an emoji entry with
     * no user_hashes still shows 1. reactedByMe needs a non-blank viewer hash.
     */
    fun parseReactions(raw: JSONArray?, viewerHash: String): List<MessageReactionUi> {
        if (raw == null || raw.length() == 0) return emptyList()
        return (0 until raw.length()).mapNotNull { index ->
            val o = raw.optJSONObject(index) ?: return@mapNotNull null
            val emoji = o.optString("emoji").trim()
            if (emoji.isEmpty()) return@mapNotNull null
            val arr = o.optJSONArray("user_hashes")
            val users = if (arr != null) {
                (0 until arr.length()).mapNotNull { i ->
                    arr.optString(i).takeIf { it.isNotBlank() }
                }
            } else emptyList()
            MessageReactionUi(
                emoji = emoji,
                count = users.size.coerceAtLeast(1),
                reactedByMe = viewerHash.isNotBlank() && users.any { it == viewerHash },
            )
        }
    }

    /**
     * The message's whole reaction list is replaced, so a null or empty array clears all reactions
     * on that message.
     */
    fun applyReactionUpdate(
        messages: List<ChatMessageUi>,
        messageHash: String,
        reactionsRaw: JSONArray?,
        viewerHash: String,
    ): List<ChatMessageUi> {
        val reactions = parseReactions(reactionsRaw, viewerHash)
        return messages.map { item ->
            if (item.messageHash == messageHash) item.copy(reactions = reactions) else item
        }
    }

    /**
     * Chat hashes are trimmed and lowercased before the lookup, so the deleted set must hold
     * lowercase hashes to match.
     */
    fun filterDeleted(chats: List<ChatListItemUi>, deleted: Set<String>): List<ChatListItemUi> {
        if (deleted.isEmpty()) return chats
        return chats.filter { chat ->
            chat.chatHash.trim().lowercase() !in deleted
        }
    }

    /**
     * Favorites keep their input order. Each pinned hash, in the set's iteration order, pulls the
     * first remaining chat whose trimmed hash matches ignoring case. The remainder is sorted
     * newest first, and the stable sort keeps input order for equal timestamps.
     */
    fun sortChats(chats: List<ChatListItemUi>, pinned: Set<String> = emptySet()): List<ChatListItemUi> {
        val favorites = chats.filter { it.isSelfChat }
        val rest = chats.filter { !it.isSelfChat }.toMutableList()
        val pinnedFirst = mutableListOf<ChatListItemUi>()
        if (pinned.isNotEmpty()) {
            for (hash in pinned.toList()) {
                val idx = rest.indexOfFirst { it.chatHash.trim().equals(hash, ignoreCase = true) }
                if (idx >= 0) pinnedFirst.add(rest.removeAt(idx))
            }
        }
        val byTs = rest.sortedByDescending { it.lastMessageTs }
        return favorites + pinnedFirst + byTs
    }

    /**
     * Only the argument is lowercased, so the pinned set must already hold lowercase trimmed
     * hashes.
     */
    fun isPinned(chatHash: String, pinned: Set<String>): Boolean =
        pinned.contains(chatHash.trim().lowercase())

    /**
     * Stamps the chat with the device's local time as "HH:mm" and epoch seconds, marks the last
     * message outgoing and unread, then re-sorts with no pinned set. A blank chat hash returns the
     * list unchanged, and an unknown hash only re-sorts.
     */
    fun applyOutgoingMessage(
        chats: List<ChatListItemUi>,
        chatHash: String,
        preview: String,
        viewerHash: String,
    ): List<ChatListItemUi> {
        val target = chatHash.trim()
        if (target.isEmpty()) return chats
        val now = LocalDateTime.now()
        val ts = System.currentTimeMillis() / 1000L
        val timeLabel = String.format("%02d:%02d", now.hour, now.minute)
        val next = chats.map { chat ->
            if (chat.chatHash != target) chat
            else chat.copy(
                lastMessage = preview,
                lastMessageTime = timeLabel,
                lastMessageTs = ts,
                lastMessageSenderHash = viewerHash,
                lastMessageOutgoing = true,
                lastMessageIsRead = false,
            )
        }
        return sortChats(next)
    }

    fun applyNewMessage(
        chats: List<ChatListItemUi>,
        data: JSONObject,
        viewerHash: String,
    ): List<ChatListItemUi> {
        val chatHash = data.optString("chat_hash").trim()
        if (chatHash.isEmpty()) return chats
        // View-once and timed messages get a fixed label without decoding, so their text never
        // reaches the list preview.
        val preview = if (data.optBoolean("view_once") || data.optInt("ttl_seconds", 0) > 0) {
            "🔥 Самоудаляющееся сообщение"
        } else {
            val raw = data.optString("message")
            val senderHash = data.optString("sender_hash").trim()
            val parsed = ChatMessageParser.parsePossiblyE2e(
                raw = raw,
                fallbackPhotos = data.optJSONArray("photos"),
                senderHashHint = senderHash,
            )
            // An empty fallback is passed, so undecodable text yields whatever label the parser
            // builds from the content alone.
            ChatMessageParser.previewLabel(parsed.content, "")
        }
        val senderHash = data.optString("sender_hash").trim()
        val createdAt = data.optString("created_at")
        val tsNow = System.currentTimeMillis() / 1000L
        // The space is replaced with "T" so SQL-style timestamps become ISO. A value with no zone
        // suffix fails Instant.parse and falls back to the current time, while the local time
        // label can still parse from it.
        val ts = runCatching {
            Instant.parse(createdAt.replace(' ', 'T')).epochSecond
        }.getOrDefault(tsNow)
        val timeLabel = runCatching {
            // Fractional seconds and anything after them are cut off first. A value ending in "Z"
            // with no fraction fails here, so the label is blank and the chat's previous time
            // label is kept.
            val d = LocalDateTime.parse(createdAt.replace(' ', 'T').substringBefore('.'))
            String.format("%02d:%02d", d.hour, d.minute)
        }.getOrDefault("")
        // A message for a chat not in the list returns the input unchanged; the chat is neither
        // inserted nor re-sorted.
        val found = chats.any { it.chatHash == chatHash }
        val next = chats.map { chat ->
            if (chat.chatHash != chatHash) return@map chat
            // Unread grows only for messages from a known sender other than the viewer.
            val inc = senderHash.isNotEmpty() && senderHash != viewerHash
            val outgoing = senderHash == viewerHash
            chat.copy(
                unreadCount = if (inc) chat.unreadCount + 1 else chat.unreadCount,
                lastMessage = preview,
                lastMessageTime = timeLabel.ifBlank { chat.lastMessageTime },
                lastMessageTs = ts,
                lastMessageSenderHash = senderHash,
                lastMessageOutgoing = outgoing,
                lastMessageIsRead = false,
            )
        }
        return if (!found) chats else sortChats(next)
    }
}
