package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Request helpers for chat list pins, chat preferences and scheduled messages,
// plus the reaction sender and a local cache update.
class ChatWebSocketClient(
    private var session: SavedSession?,
    private val deviceIdStore: DeviceIdStore,
) {
    private val _chats = MutableStateFlow<List<ChatListItemUi>>(emptyList())
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    suspend fun setChatListPinOnServer(chatHash: String, pinned: Boolean): Boolean {
        val hash = chatHash.trim()
        if (hash.isEmpty()) return false
        val body = JSONObject()
            .put("chat_hash", hash)
            .put("pinned", pinned)
        val res = sendRequest(type = "set_chat_list_pin", data = body, timeoutMs = 60_000)
        // A reply without an "ok" field counts as success; only an explicit false reports failure.
        return res.optBoolean("ok", true)
    }

    suspend fun getChatPreferences(chatHash: String): ChatPreferencesUi {
        val hash = chatHash.trim()
        val body = JSONObject().put("chat_hash", hash)
        val res = sendRequest(type = "get_chat_preferences", data = body, timeoutMs = 30_000)
        return ChatPreferencesUi.fromJson(res)
    }

    suspend fun setChatPreferences(
        chatHash: String,
        themePreset: String?,
        wallpaperUrl: String?,
    ): ChatPreferencesUi {
        val hash = chatHash.trim()
        val body = JSONObject().put("chat_hash", hash)
        // A null argument leaves its key out of the body, while an empty string is still sent.
        if (themePreset != null) body.put("theme_preset", themePreset)
        if (wallpaperUrl != null) body.put("wallpaper_url", wallpaperUrl)
        val res = sendRequest(type = "set_chat_preferences", data = body, timeoutMs = 30_000)
        return ChatPreferencesUi.fromJson(res)
    }

    suspend fun getChatListPinsFromServer(): List<String> {
        val res = sendRequest(type = "get_chat_list_pins", data = JSONObject(), timeoutMs = 60_000)
        val pins = res.optJSONArray("pins") ?: return emptyList()
        // Pins are normalized to trimmed lower-case hashes; blank entries are skipped.
        val out = mutableListOf<String>()
        for (i in 0 until pins.length()) {
            val value = pins.optString(i).trim().lowercase()
            if (value.isNotEmpty()) out += value
        }
        return out
    }

    suspend fun scheduleMessageOnServer(
        chatHash: String,
        message: String,
        photos: List<String>,
        replyToMessageHash: String?,
        sendAtEpochSeconds: Long,
    ): Long {
        val hash = chatHash.trim()
        if (hash.isEmpty()) return 0L
        val photosArr = JSONArray()
        photos.forEach { photosArr.put(it) }
        val body = JSONObject()
            .put("chat_hash", hash)
            .put("message", message)
            .put("photos", photosArr)
            .put("send_at", sendAtEpochSeconds)
        if (!replyToMessageHash.isNullOrBlank()) body.put("reply_to_message_hash", replyToMessageHash)
        val res = sendRequest(type = "schedule_message", data = body, timeoutMs = 60_000)
        // Zero means nothing was scheduled, both for a blank chat hash and for a reply without an
        // id.
        return res.optLong("id", 0L)
    }

    suspend fun listScheduledMessages(chatHash: String?): JSONArray {
        val body = JSONObject()
        // A null or blank hash sends no chat filter at all.
        if (!chatHash.isNullOrBlank()) body.put("chat_hash", chatHash)
        val res = sendRequest(type = "list_scheduled", data = body, timeoutMs = 60_000)
        return res.optJSONArray("items") ?: JSONArray()
    }

    suspend fun cancelScheduledMessage(id: Long): Boolean {
        // Non-positive ids are rejected locally without a request.
        if (id <= 0L) return false
        val body = JSONObject().put("id", id)
        val res = sendRequest(type = "cancel_scheduled", data = body, timeoutMs = 60_000)
        // As with pins, a missing "ok" is read as success.
        return res.optBoolean("ok", true)
    }

    fun sendMessageReaction(chatHash: String, messageHash: String, emoji: String) {
        // Without a session the reaction is dropped silently, with no request and no error.
        if (session == null) return
        scope.launch {
            // Failures from waiting, encrypting or sending are swallowed, so the caller never
            // learns the reaction was lost.
            runCatching {
                awaitReady()
                val body = JSONObject()
                    .put("type", "message_reaction")
                    .put("chat_hash", chatHash)
                    .put("message_hash", messageHash)
                    .put("emoji", emoji)
                body.put("device_id", deviceIdStore.getOrCreate())
                encryptAndSend(body)
            }
        }
    }

    fun removeChatFromCache(chatHash: String) {
        val hash = chatHash.trim()
        // Matching ignores case, consistent with the lower-cased pin hashes.
        _chats.value = _chats.value.filterNot { it.chatHash.equals(hash, ignoreCase = true) }
    }
}
