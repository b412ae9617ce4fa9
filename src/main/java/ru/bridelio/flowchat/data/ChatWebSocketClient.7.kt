package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatWebSocketClient(
    private val deviceIdStore: DeviceIdStore,
    private val scope: CoroutineScope
) {

    private var lastTypingChatHash: String? = null
    private var lastTypingIsTyping: Boolean? = null
    private var lastTypingSentAtMs: Long = 0L

    private var session: SavedSession? = null

    fun sendTyping(chatHash: String, isTyping: Boolean) {
        // The session is captured before launching. With no session, nothing is sent and the dedup
        // state stays unchanged.
        val savedSession = session ?: return
        val normalizedChatHash = chatHash.trim()
        if (normalizedChatHash.isEmpty()) return
        val now = System.currentTimeMillis()
        // Repeated "stopped typing" notices are dropped; "typing" is re-sent only after the keepalive interval.
        if (
            lastTypingChatHash == normalizedChatHash &&
            lastTypingIsTyping == isTyping
        ) {
            if (!isTyping) return
            // If "typing" was last sent at 10,000 ms, a repeat at 13,500 ms is dropped and one at
            // 14,000 ms goes out.
            if (now - lastTypingSentAtMs < TYPING_KEEPALIVE_MS) return
        }
        // Dedup state is recorded before the send is attempted, so a failed send still suppresses
        // the same notice until the keepalive interval passes.
        lastTypingChatHash = normalizedChatHash
        lastTypingIsTyping = isTyping
        lastTypingSentAtMs = now
        scope.launch {
            // Failures are swallowed, so callers get neither a result nor an error.
            runCatching {
                awaitReady()
                val payload = JSONObject()
                    .put("type", "typing")
                    .put("chat_hash", chatHash)
                    .put("user_hash", savedSession.userHash)
                    .put("user_name", savedSession.userName.ifBlank { savedSession.username })
                    .put("is_typing", isTyping)
                    .put("device_id", deviceIdStore.getOrCreate())
                encryptAndSend(payload)
            }
        }
    }

    fun editMessage(
        chatHash: String,
        messageHash: String,
        newText: String
    ) {
        scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject()
                        .put("type", "edit_message")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("message", newText)
                )
            }
        }
    }

    fun deleteMessage(
        chatHash: String,
        messageHash: String,
        deleteScope: String = "everyone"
    ) {
        this.scope.launch {
            runCatching {
                awaitReady()
                // Any scope other than "me" is sent as "everyone".
                encryptAndSend(
                    JSONObject()
                        .put("type", "delete_message")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("scope", if (deleteScope == "me") "me" else "everyone")
                )
            }
        }
    }

    fun sendBotCallbackQuery(
        chatHash: String,
        messageHash: String,
        callbackData: String
    ) {
        scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject()
                        .put("type", "bot_callback_query")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("callback_data", callbackData)
                )
            }
        }
    }

    fun markIncomingMessagesRead(chatHash: String, messageHashes: List<String>) {
        val normalizedChatHash = chatHash.trim()
        if (normalizedChatHash.isEmpty()) return
        // Only the first 400 distinct non-blank hashes are kept, so the chunking below yields at
        // most one chunk. With 450 hashes, 50 are never reported.
        val batch = messageHashes
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .take(READ_BATCH_LIMIT)
        if (batch.isEmpty()) return
        scope.launch {
            runCatching {
                awaitReady()
                // The session is read again once the connection is ready. If it is null by then,
                // the whole batch is dropped without notice.
                val savedSession = session ?: return@launch
                batch.chunked(READ_BATCH_LIMIT).forEach { chunk ->
                    encryptAndSend(
                        JSONObject()
                            .put("type", "read_batch")
                            .put("chat_hash", normalizedChatHash)
                            .put("message_hashes", JSONArray(chunk))
                            .put("user_hash", savedSession.userHash)
                            .put("device_id", deviceIdStore.getOrCreate())
                    )
                }
            }
        }
    }

    companion object {
        private const val TYPING_KEEPALIVE_MS = 4_000L
        private const val READ_BATCH_LIMIT = 400
    }
}
