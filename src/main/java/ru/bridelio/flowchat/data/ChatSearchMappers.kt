/*
 * Converts server responses for search and chat creation into UI models for users, groups and
 * channels, global message hits, and one-to-one chat rows. The three list functions accept either
 * a JSONArray or JSON text. If that input does not parse, they return an empty list. Otherwise
 * they pass each element to a private per-item parser, which drops entries that lack their key
 * hash. Missing text gets display defaults, and avatar paths go through
 * FeedMappers.resolveMediaUrl only when non-empty.
 */
package ru.bridelio.flowchat.data

import org.json.JSONArray
import org.json.JSONObject

object ChatSearchMappers {

    /**
     * Null input, any other type, or text that fails to parse yields an empty list instead of an
     * exception. Non-object elements come back null from optJSONObject and are skipped along with
     * rejected users, so the result can be shorter than the array.
     */
    fun parseUsers(raw: Any?): List<ChatSearchUserUi> {
        val arr =
            when (raw) {
                is JSONArray -> raw
                is String -> runCatching { JSONArray(raw) }.getOrNull()
                else -> null
            } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                parseUser(arr.optJSONObject(i))?.let { add(it) }
            }
        }
    }

    /**
     * Handles input the same way as parseUsers, dropping non-object elements and entries without a
     * chat hash.
     */
    fun parseGroups(raw: Any?): List<ChatSearchGroupUi> {
        val arr =
            when (raw) {
                is JSONArray -> raw
                is String -> runCatching { JSONArray(raw) }.getOrNull()
                else -> null
            } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                parseGroup(arr.optJSONObject(i))?.let { add(it) }
            }
        }
    }

    /**
     * optString returns an empty string for absent keys, so a missing or whitespace-only chat_hash
     * rejects the entry. The placeholders depend on is_channel: an unnamed channel shows
     * "Канал"/"КН" and an unnamed group shows "Группа"/"ГР".
     */
    private fun parseGroup(obj: JSONObject?): ChatSearchGroupUi? {
        if (obj == null) return null
        val chatHash = obj.optString("chat_hash").trim()
        if (chatHash.isEmpty()) return null
        val avatarRaw = obj.optString("group_avatar_url").trim()
        val isChannel = obj.optBoolean("is_channel")
        return ChatSearchGroupUi(
            chatHash = chatHash,
            name = obj.optString("name").ifBlank { if (isChannel) "Канал" else "Группа" },
            avatarLetters = obj.optString("avatar").ifBlank { if (isChannel) "КН" else "ГР" }.take(2),
            avatarColor = obj.optString("avatar_color").ifBlank { "#7c3aed" },
            avatarUrl = if (avatarRaw.isNotEmpty()) FeedMappers.resolveMediaUrl(avatarRaw) else "",
            isChannel = isChannel,
            membersCount = obj.optInt("members_count"),
            inviteCode = obj.optString("group_invite_code").trim(),
        )
    }

    private fun parseUser(obj: JSONObject?): ChatSearchUserUi? {
        if (obj == null) return null
        val userHash = obj.optString("user_hash").trim()
        if (userHash.isEmpty()) return null
        val avatarRaw = obj.optString("avatar_url").trim()
        return ChatSearchUserUi(
            userHash = userHash,
            username = obj.optString("username").trim(),
            name = obj.optString("name").ifBlank { obj.optString("username") }.ifBlank { "?" },
            avatarLetters = obj.optString("avatar").ifBlank { "?" }.take(2),
            avatarColor = obj.optString("avatar_color").ifBlank { "#7c3aed" },
            avatarUrl = if (avatarRaw.isNotEmpty()) FeedMappers.resolveMediaUrl(avatarRaw) else "",
            isOnline = obj.optBoolean("is_online") || obj.optString("is_online") == "1",
            isBot = obj.optBoolean("is_bot") || obj.optString("is_bot") == "1",
        )
    }

    fun parseGlobalMessageResults(raw: Any?, viewerHash: String): List<GlobalMessageSearchResultUi> {
        val arr =
            when (raw) {
                is JSONArray -> raw
                is String -> runCatching { JSONArray(raw) }.getOrNull()
                else -> null
            } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                parseGlobalMessageResult(arr.optJSONObject(i), viewerHash)?.let { add(it) }
            }
        }
    }

    private fun parseGlobalMessageResult(obj: JSONObject?, viewerHash: String): GlobalMessageSearchResultUi? {
        if (obj == null) return null
        val messageHash = obj.optString("message_hash").trim()
        val chatHash = obj.optString("chat_hash").trim()
        // An entry is kept only when both message_hash and chat_hash are non-blank.
        if (messageHash.isEmpty() || chatHash.isEmpty()) return null
        val senderHash = obj.optString("sender_hash").trim()
        return GlobalMessageSearchResultUi(
            messageHash = messageHash,
            chatHash = chatHash,
            chatName = obj.optString("chat_name").trim(),
            senderName = obj.optString("sender_name").trim(),
            snippet = obj.optString("message").trim(),
            timeLabel = obj.optString("time").trim(),
            isOutgoing = senderHash.isNotEmpty() && senderHash == viewerHash,
        )
    }

    /**
     * Returns null when chat_hash is blank. peerHash becomes the contact, except in a self chat,
     * where a non-blank contact_hash from the response takes precedence.
     */
    fun chatFromCreateResult(obj: JSONObject, peerHash: String): ChatListItemUi? {
        val chatHash = obj.optString("chat_hash").trim()
        if (chatHash.isEmpty()) return null
        val isSelf =
            obj.optBoolean("is_self_chat") || obj.optString("is_self_chat") == "1"
        // The row is marked as a bot if either is_bot or contact_is_bot is true or "1".
        val isBot =
            obj.optBoolean("is_bot") || obj.optString("is_bot") == "1" ||
                obj.optBoolean("contact_is_bot") || obj.optString("contact_is_bot") == "1"
        val botDescription = obj.optString("bot_description").trim()
        val avatarRaw = obj.optString("avatar_url").trim()
        // A one-to-one chat: not a group, no group avatar and no last-seen yet.
        return ChatListItemUi(
            chatHash = chatHash,
            contactHash = if (isSelf) obj.optString("contact_hash").ifBlank { peerHash } else peerHash,
            name = obj.optString("name").ifBlank { "Чат" },
            avatarLetters = obj.optString("avatar").ifBlank { "?" }.take(2),
            avatarColor = obj.optString("avatar_color").ifBlank { "#7c3aed" },
            avatarUrl = if (avatarRaw.isNotEmpty()) FeedMappers.resolveMediaUrl(avatarRaw) else "",
            isGroup = false,
            unreadCount = 0,
            lastMessage = "",
            lastMessageTime = "",
            lastMessageTs = 0L,
            lastMessageSenderHash = "",
            lastMessageOutgoing = false,
            isOnline = obj.optBoolean("is_online") || obj.optString("is_online") == "1",
            lastMessageIsRead = false,
            isSelfChat = isSelf,
            groupAvatarUrl = "",
            contactLastSeen = null,
            isBot = isBot,
            botDescription = botDescription,
        )
    }
}
