package ru.bridelio.flowchat.data

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ChatWebSocketClient {
    companion object {
        /**
         * Ownership transfer and group edits wait 60 s, twice the 30 s used for muting.
         */
        private const val TRANSFER_OWNERSHIP_TIMEOUT_MS = 60_000L
        private const val GROUP_UPDATE_TIMEOUT_MS = 60_000L
    }

    /**
     * Holds the last list parsed by refreshChats.
     */
    private val _chats = MutableStateFlow<List<ChatListItemUi>>(emptyList())
    private var session: SavedSession? = null

    suspend fun transferOwnership(chatHash: String, userHash: String): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("user_hash", userHash.trim())
        val response = sendRequest("transfer_ownership", data, timeoutMs = TRANSFER_OWNERSHIP_TIMEOUT_MS)
        // A reply without an "ok" field counts as success; only an explicit false reports failure.
        return response.optBoolean("ok", true)
    }

    suspend fun setMuted(chatHash: String, isMuted: Boolean): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("is_muted", isMuted)
        val response = sendRequest("set_muted", data, timeoutMs = 30_000L)
        // As above, a missing "ok" counts as success.
        return response.optBoolean("ok", true)
    }

    suspend fun groupUpdateName(chatHash: String, name: String): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("name", name.trim())
        val response = sendRequest("group_update", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optBoolean("ok", true)
    }

    suspend fun groupSetPublic(chatHash: String, isPublic: Boolean): String {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("is_public", isPublic)
        val response = sendRequest("group_set_public", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        // A reply without "group_invite_code" gives an empty string rather than null, and
        // surrounding spaces are dropped.
        return response.optString("group_invite_code").trim()
    }

    suspend fun groupSetSubscribersVisible(chatHash: String, visible: Boolean): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("visible", visible)
        val response = sendRequest("group_set_subscribers_visible", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optBoolean("ok", true)
    }

    suspend fun groupRegenInvite(chatHash: String): String {
        val data = JSONObject().put("chat_hash", chatHash.trim())
        val response = sendRequest("group_regen_invite", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optString("group_invite_code").trim()
    }

    suspend fun groupSetCustomInvite(chatHash: String, code: String): String {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("code", code.trim())
        val response = sendRequest("group_set_custom_invite", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optString("group_invite_code").trim()
    }

    suspend fun refreshChats(): List<ChatListItemUi> {
        // With no session this hash is empty and is passed to the mappers as is.
        val myHash = session?.userHash.orEmpty()
        val response = sendRequest("get_chats", JSONObject(), timeoutMs = 90_000L)
        val parsed = ChatMappers.parseChatsArray(response.opt("chats"), myHash)
        // The shared chat flow is set before returning, so observers get the same list as the
        // caller.
        _chats.value = parsed
        return parsed
    }

    suspend fun fetchLinkPreview(url: String): JSONObject {
        val trimmed = url.trim()
        val data = JSONObject().put("url", trimmed)
        return sendRequest("link_preview", data, timeoutMs = 20_000L)
    }

    suspend fun loadMessages(chatHash: String, limit: Int = 50, offset: Int = 0): ChatMessagesPage {
        val myHash = session?.userHash.orEmpty()
        val data = JSONObject()
            .put("chat_hash", chatHash)
            .put("limit", limit)
            .put("offset", offset)
        val response = sendRequest("get_messages", data, timeoutMs = 90_000L)
        val messages = ChatMappers.parseMessagesArray(response.opt("messages"), myHash)
        // Without a server flag, a full page means more messages may follow
        val hasMore = response.optBoolean("has_more", messages.size >= limit)
        return ChatMessagesPage(messages, hasMore)
    }

}
