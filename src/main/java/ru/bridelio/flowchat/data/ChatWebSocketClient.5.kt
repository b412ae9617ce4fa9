package ru.bridelio.flowchat.data

import org.json.JSONArray
import org.json.JSONObject

class ChatWebSocketClient(
    private val deviceIdStore: DeviceIdStore,
) {
    private var dveSession: WsDveSession? = null
    private var session: SavedSession? = null

    suspend fun sendChatMessage(
        chatHash: String,
        text: String,
        photoUrls: List<String>,
        replyToMessageHash: String?,
        tempId: String?,
        viewOnce: Boolean,
        ttlSeconds: Int?,
        silent: Boolean,
    ): String {
        awaitReady()
        // Throws when no session is present after awaitReady.
        val s = session ?: throw ApiException("ws", "Нет сессии", 0)
        val did = deviceIdStore.getOrCreate()
        // A blank or missing temp id falls back to a time-based one.
        val tid = tempId?.trim()?.takeIf { it.isNotEmpty() } ?: ("android_${System.currentTimeMillis()}")
        val photosArr = JSONArray().apply { photoUrls.forEach { put(it) } }
        // The same tid goes out as temp_id and client_message_id and is returned, so the caller
        // holds the id the server was sent.
        val data = JSONObject()
            .put("type", "message")
            .put("chat_hash", chatHash)
            .put("sender_hash", s.userHash)
            .put("sender_name", s.userName.ifBlank { s.username })
            .put("message", text)
            .put("photos", photosArr)
            .put("temp_id", tid)
            .put("client_message_id", tid)
            .put("device_id", did)
        // A reply hash rejected by isServerMessageHash is left out, so the message still goes,
        // just without a reply link.
        if (!replyToMessageHash.isNullOrBlank() && isServerMessageHash(replyToMessageHash)) {
            data.put("reply_to_message_hash", replyToMessageHash)
        }
        // view_once wins over a TTL: when both are given only view_once is sent, and a TTL of
        // zero, negative or null adds no field.
        if (viewOnce) {
            data.put("view_once", true)
        } else if (ttlSeconds != null && ttlSeconds > 0) {
            data.put("ttl_seconds", ttlSeconds)
        }
        val enc = dveSession!!.encrypt(data)
        sendEncryptedFrame(enc)
        // The sound plays only after the frame is sent; if encryption or sending throws, nothing
        // plays.
        MessageSentSound.play(text, silent)
        return tid
    }

    suspend fun sendNearbyGatewayMessage(
        chatHash: String,
        originalSenderHash: String,
        text: String,
        clientMessageId: String,
    ): Boolean {
        // Unlike sendChatMessage, this does not wait for readiness; it returns false at once.
        if (!isReady()) return false
        val cleanChatHash = chatHash.trim()
        val cleanSenderHash = originalSenderHash.trim()
        val cleanClientMessageId = clientMessageId.trim()
        val cleanText = text.trim()
        if (cleanChatHash.isEmpty() || cleanSenderHash.isEmpty() || cleanClientMessageId.isEmpty() || cleanText.isEmpty()) return false
        // Any failure in building or sending the request yields false; this method never throws.
        return runCatching {
            val data = JSONObject()
                .put("chat_hash", cleanChatHash)
                .put("original_sender_hash", cleanSenderHash)
                .put("message", cleanText)
                .put("temp_id", cleanClientMessageId)
                .put("client_message_id", cleanClientMessageId)
                .put("transport", "internet_relay")
            val response = sendRequest("nearby_gateway_message", data)
            // Any of these signals means the server took the message.
            response.optBoolean("ok", false) ||
                response.optString("status").equals("accepted", ignoreCase = true) ||
                response.optString("status").equals("duplicate", ignoreCase = true) ||
                response.optString("message_hash").isNotBlank()
        }.getOrDefault(false)
    }

    suspend fun burnMessage(chatHash: String, messageHash: String) {
        // Blank hashes make this a no-op with no request sent.
        if (chatHash.isBlank() || messageHash.isBlank()) return
        val data = JSONObject()
            .put("chat_hash", chatHash)
            .put("message_hash", messageHash)
        sendRequest("burn_message", data)
    }

    suspend fun setUserBlock(targetUserHash: String, block: Boolean) {
        val data = JSONObject()
            .put("action", if (block) "block" else "unblock")
            .put("user_hash", targetUserHash)
        sendRequest("blocks_set", data)
    }

    suspend fun isUserBlockedByMe(targetUserHash: String): Boolean {
        return getDmBlockState(targetUserHash).blockedByMe
    }

    suspend fun getDmBlockState(targetUserHash: String): DmBlockState {
        val data = JSONObject()
            .put("mode", "check")
            .put("user_hash", targetUserHash)
        val resp = sendRequest("get_blocks", data)
        // Flags absent from the response read as false.
        val blockedByMe = resp.optBoolean("blocked_by_me")
        val blockedMe = resp.optBoolean("blocked_me")
        return DmBlockState(blockedByMe, blockedMe)
    }

    suspend fun getContacts(): List<ContactUi> {
        val resp = sendRequest("get_contacts", JSONObject())
        val arr = resp.optJSONArray("contacts") ?: JSONArray()
        val out = ArrayList<ContactUi>()
        for (i in 0 until arr.length()) {
            // A missing contacts array gives an empty list, and entries that are not objects are
            // skipped.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                ContactUi(
                    userHash = o.optString("user_hash"),
                    username = o.optString("username"),
                    realName = o.optString("real_name"),
                    localFirstName = o.optString("local_first_name"),
                    localLastName = o.optString("local_last_name"),
                    displayName = o.optString("display_name"),
                ),
            )
        }
        return out
    }

    suspend fun setContact(
        action: String,
        targetUserHash: String,
        localFirstName: String = "",
        localLastName: String = "",
    ) {
        val data = JSONObject()
            .put("action", action)
            .put("user_hash", targetUserHash)
            .put("local_first_name", localFirstName)
            .put("local_last_name", localLastName)
        sendRequest("contacts_set", data)
    }

    suspend fun getChatFolders(): ChatFoldersState {
        val resp = sendRequest("get_chat_folders", JSONObject())
        return ChatFoldersMappers.parse(resp)
    }

    suspend fun chatFoldersAction(payload: JSONObject): JSONObject =
        sendRequest("chat_folders_action", payload)

    suspend fun deleteChatOnServer(chatHash: String, scope: String?): Boolean {
        val h = chatHash.trim()
        if (h.isEmpty()) return false
        // Any scope other than "all", including null, is sent as "self".
        val normalized = if (scope == "all") "all" else "self"
        val data = JSONObject().put("chat_hash", h).put("scope", normalized)
        // Allows 60 s for this request.
        val resp = sendRequest("delete_chat", data, timeoutMs = 60_000L)
        // A response without "ok" counts as success.
        return resp.optBoolean("ok", true)
    }

}
