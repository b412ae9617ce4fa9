/*
 * Persists each chat's message list on the device as encrypted JSON inside one Preferences
 * DataStore. save keeps the last maxItems messages and encodes them as an object with v set to 1
 * and a messages array. It then encrypts that text with ChatLocalEncryption and stores the
 * ciphertext as a Latin-1 string under a key hashed from the chat hash; load walks the same path
 * backwards. Each failing step of load yields an empty list instead of throwing, so a missing,
 * undecryptable or malformed entry looks like an empty chat. The companion's writers and readers
 * must use the same key names, or a field falls back to its default.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at top level so the delegate yields a single DataStore per process for this file name,
 * since DataStore does not allow two active instances over the same file.
 */
private val Context.chatMessagesCacheStore: DataStore<Preferences> by preferencesDataStore(
    name = "flowchat_chat_messages_cache",
)

/** Encrypted local chat message cache. */
class ChatMessagesCache(context: Context) {
    // applicationContext keeps the store from holding an Activity, and every ChatMessagesCache
    // instance reaches the same DataStore through the delegate.
    private val store = context.applicationContext.chatMessagesCacheStore

    // Returns an empty list when the chat hash is blank, nothing is stored, decryption throws or
    // the JSON cannot be parsed; callers cannot tell these cases apart.
    suspend fun load(chatHash: String): List<ChatMessageUi> = withContext(Dispatchers.IO) {
        val key = cacheKeyFor(chatHash) ?: return@withContext emptyList()
        // first() takes one snapshot of the stored preferences rather than following later
        // changes.
        val stored = store.data.first()[key] ?: return@withContext emptyList()
        // ISO-8859-1 turns each char back into exactly one byte, undoing the conversion in save so
        // the ciphertext bytes come back unchanged.
        val json = runCatching { ChatLocalEncryption.decryptUtf8(stored.toByteArray(Charsets.ISO_8859_1)) }
            .getOrNull() ?: return@withContext emptyList()
        parseMessages(json)
    }

    suspend fun save(
        chatHash: String,
        messages: List<ChatMessageUi>,
        maxItems: Int = FlowChatLegacyProfile.maxCachedMessages,
    ) {
        val key = cacheKeyFor(chatHash) ?: return
        // takeLast keeps the tail: with 500 messages and maxItems 200, indices 300 to 499 are
        // stored. A maxItems of 0 stores an empty array rather than removing the entry, and a
        // negative one throws.
        val json = encodeMessages(messages.takeLast(maxItems))
        // An encryption failure returns without writing, so the previously stored list stays in
        // place. Encoding and encryption run on the caller's dispatcher; only the write moves to
        // IO.
        val ciphertext = runCatching { ChatLocalEncryption.encryptUtf8(json) }.getOrElse { return }
        withContext(Dispatchers.IO) {
            // Each save replaces the chat's whole entry. ISO-8859-1 maps every byte from 0 to 255
            // to one char, so arbitrary ciphertext fits in a string preference without loss.
            store.edit { prefs ->
                prefs[key] = String(ciphertext, Charsets.ISO_8859_1)
            }
        }
    }

    // Removes only this chat's entry; a blank chat hash does nothing.
    suspend fun clear(chatHash: String) {
        val key = cacheKeyFor(chatHash) ?: return
        withContext(Dispatchers.IO) {
            store.edit { prefs -> prefs.remove(key) }
        }
    }

    // Wipes every key in this DataStore, which holds the cached messages of all chats at once.
    suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            store.edit { prefs -> prefs.clear() }
        }
    }

    companion object {
        private fun cacheKeyFor(chatHash: String): Preferences.Key<String>? {
            // Trimming and lowercasing make " AbC " and "abc" map to the same entry.
            val normalized = chatHash.trim().lowercase()
            if (normalized.isEmpty()) return null
            // Hashing with SHA-256 keeps the raw chat hash out of the key name and gives a fixed
            // 64 hex characters for input of any length.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray(Charsets.UTF_8))
            // %02x renders each signed byte as two lowercase hex digits, e.g. -1 as ff and 10 as
            // 0a.
            val suffix = digest.joinToString("") { "%02x".format(it) }
            return stringPreferencesKey("chat_messages_$suffix")
        }

        private fun encodeMessages(messages: List<ChatMessageUi>): String {
            val items = JSONArray()
            messages.forEach { message -> items.put(message.toJson()) }
            // The v field marks the format version; parseMessages reads only the messages array.
            return JSONObject()
                .put("v", 1)
                .put("messages", items)
                .toString()
        }

        /**
         * Malformed root JSON or a missing messages array yields an empty list, while bad entries
         * inside the array are dropped one by one and the rest are kept in order.
         */
        private fun parseMessages(raw: String): List<ChatMessageUi> = runCatching {
            val root = JSONObject(raw)
            val items = root.optJSONArray("messages") ?: JSONArray()
            buildList {
                for (i in 0 until items.length()) {
                    items.optJSONObject(i)?.toMessageUi()?.let(::add)
                }
            }
        }.getOrElse { emptyList() }

        /**
         * org.json removes a key when put is given null, so a null clientTempId, ttlSeconds,
         * viewedAt, uploadProgress or replyTo is simply absent from the saved object, and
         * toMessageUi reads each gap back as null.
         */
        private fun ChatMessageUi.toJson(): JSONObject = JSONObject()
            .put("message_hash", messageHash)
            .put("sender_hash", senderHash)
            .put("sender_name", senderName)
            .put("text", text)
            .put("created_at", createdAt)
            .put("day_ymd", dayYmd)
            .put("is_outgoing", isOutgoing)
            .put("is_read", isRead)
            .put("read_ack_from_viewer", readAckFromViewer)
            .put("is_pending", isPending)
            .put("client_temp_id", clientTempId)
            .put("scheduled_send_at", scheduledSendAt)
            .put("view_once", viewOnce)
            .put("ttl_seconds", ttlSeconds)
            .put("viewed_at", viewedAt)
            .put("is_burned", isBurned)
            .put("reply_markup", replyMarkup?.toJson())
            .put("send_failed", sendFailed)
            .put("upload_progress", uploadProgress)
            .put("content", content.toJson())
            .put("reactions", JSONArray().apply { reactions.forEach { put(it.toJson()) } })
            .put("reply_to", replyTo?.toJson())
            .put("is_system", isSystem)
            .put("sender_avatar_url", senderAvatarUrl)
            .put("e2e_wire", e2eWire)
            .put("transport", transport)
            .put("delivered_via_nearby", deliveredViaNearby)
            .put("is_e2e", isE2e)

        /**
         * A null stickerUrl, voice, callLog or groupCallLog is left out here, and toContent maps
         * each gap back to null.
         */
        private fun ChatMessageContent.toJson(): JSONObject = JSONObject()
            .put("text", text)
            .put("photos", JSONArray().apply { photos.forEach { put(it) } })
            .put("sticker_url", stickerUrl)
            .put("voice", voice?.toJson())
            .put("files", JSONArray().apply { files.forEach { put(it.toJson()) } })
            .put("call_log", callLog?.toJson())
            .put("group_call_log", groupCallLog?.toJson())

        /** Written in the server's inline_keyboard form, so ChatMappers.parseReplyMarkup reads it back. */
        private fun BotReplyMarkupUi.toJson(): JSONObject = JSONObject()
            .put("inline_keyboard", JSONArray(rows.map { row -> JSONArray(row.map { it.toJson() }) }))

        private fun BotInlineButtonUi.toJson(): JSONObject = JSONObject()
            .put("text", text)
            .put("callback_data", callbackData)
            .put("url", url)

        /**
         * The voice iv and key are stored as given inside this JSON, which save encrypts as a
         * whole.
         */
        private fun ChatVoiceAttachment.toJson(): JSONObject = JSONObject()
            .put("url", url)
            .put("mime", mime)
            .put("iv", iv)
            .put("key", key)
            .put("duration_ms", durationMs)
            .put("caption", caption)

        /**
         * A missing size reads back as 0 and a missing gzip as false in toFile.
         */
        private fun ChatFileAttachment.toJson(): JSONObject = JSONObject()
            .put("url", url)
            .put("name", name)
            .put("mime", mime)
            .put("size", size)
            .put("iv", iv)
            .put("key", key)
            .put("gzip", gzip)

        private fun ChatCallLog.toJson(): JSONObject = JSONObject()
            .put("is_video", isVideo)
            .put("status", status)
            .put("duration_sec", durationSec)

        private fun ChatGroupCallLog.toJson(): JSONObject = JSONObject()
            .put("action", action)
            .put("by_name", byName)

        private fun MessageReactionUi.toJson(): JSONObject = JSONObject()
            .put("emoji", emoji)
            .put("count", count)
            .put("reacted_by_me", reactedByMe)

        private fun ChatReplyUi.toJson(): JSONObject = JSONObject()
            .put("message_hash", messageHash)
            .put("sender_hash", senderHash)
            .put("sender_name", senderName)
            .put("preview", preview)

        /**
         * Returns null when message_hash is missing or blank, which makes parseMessages skip the
         * entry; the hash is kept trimmed. A ttl_seconds of 0 or less, and a blank client_temp_id
         * or viewed_at, also read back as null. sender_avatar_url and reply_markup go through
         * FeedMappers.resolveMediaUrl and ChatMappers.parseReplyMarkup rather than being used
         * directly.
         */
        private fun JSONObject.toMessageUi(): ChatMessageUi? {
            val messageHash = optString("message_hash").trim()
            if (messageHash.isEmpty()) return null
            // Absent fields read back as "", false or 0, except read_ack_from_viewer, which
            // defaults to true. upload_progress becomes null when the key is missing, JSON null or
            // negative; ttl_seconds, viewed_at and reply_markup become null when absent.
            return ChatMessageUi(
                messageHash = messageHash,
                senderHash = optString("sender_hash"),
                senderName = optString("sender_name"),
                text = optString("text"),
                content = optJSONObject("content")?.toContent() ?: ChatMessageContent(),
                createdAt = optString("created_at"),
                dayYmd = optString("day_ymd"),
                reactions = parseReactions(optJSONArray("reactions")),
                replyTo = optJSONObject("reply_to")?.toReply(),
                uploadProgress = optDouble("upload_progress", -1.0).toFloat().takeIf { it >= 0f }
                    .takeIf { !isNull("upload_progress") },
                isOutgoing = optBoolean("is_outgoing"),
                isRead = optBoolean("is_read"),
                readAckFromViewer = optBoolean("read_ack_from_viewer", true),
                isPending = optBoolean("is_pending"),
                clientTempId = optString("client_temp_id").trim().ifEmpty { null },
                scheduledSendAt = optLong("scheduled_send_at", 0),
                viewOnce = optBoolean("view_once"),
                ttlSeconds = optInt("ttl_seconds").takeIf { it > 0 },
                viewedAt = optString("viewed_at").trim().takeIf { it.isNotEmpty() },
                isBurned = optBoolean("is_burned"),
                replyMarkup = ChatMappers.parseReplyMarkup(optJSONObject("reply_markup")),
                sendFailed = optBoolean("send_failed"),
                isSystem = optBoolean("is_system"),
                senderAvatarUrl = FeedMappers.resolveMediaUrl(optString("sender_avatar_url")),
                e2eWire = optString("e2e_wire"),
                transport = optString("transport"),
                deliveredViaNearby = optBoolean("delivered_via_nearby"),
                isE2e = optBoolean("is_e2e"),
            )
        }

        /**
         * photos lose blank entries and a blank sticker_url becomes null; an absent content object
         * becomes an empty ChatMessageContent in toMessageUi.
         */
        private fun JSONObject.toContent(): ChatMessageContent = ChatMessageContent(
            text = optString("text"),
            photos = parseStringArray(optJSONArray("photos")),
            stickerUrl = optString("sticker_url").takeIf { it.isNotBlank() },
            voice = optJSONObject("voice")?.toVoice(),
            files = parseFiles(optJSONArray("files")),
            callLog = optJSONObject("call_log")?.toCallLog(),
            groupCallLog = optJSONObject("group_call_log")?.toGroupCallLog(),
        )

        /**
         * A missing duration_ms reads as 0, and missing string fields fall back to empty strings.
         */
        private fun JSONObject.toVoice(): ChatVoiceAttachment = ChatVoiceAttachment(
            url = optString("url"),
            mime = optString("mime"),
            iv = optString("iv"),
            key = optString("key"),
            durationMs = optInt("duration_ms", 0),
            caption = optString("caption"),
        )

        private fun JSONObject.toFile(): ChatFileAttachment = ChatFileAttachment(
            url = optString("url"),
            name = optString("name"),
            mime = optString("mime"),
            size = optLong("size", 0),
            iv = optString("iv"),
            key = optString("key"),
            gzip = optBoolean("gzip"),
        )

        /**
         * A missing duration_sec reads as 0 and a missing is_video as false.
         */
        private fun JSONObject.toCallLog(): ChatCallLog = ChatCallLog(
            isVideo = optBoolean("is_video"),
            status = optString("status"),
            durationSec = optInt("duration_sec", 0),
        )

        private fun JSONObject.toGroupCallLog(): ChatGroupCallLog = ChatGroupCallLog(
            action = optString("action"),
            byName = optString("by_name"),
        )

        /**
         * A reply without a non-blank message_hash is dropped, leaving the message's replyTo null
         * rather than pointing at an empty hash.
         */
        private fun JSONObject.toReply(): ChatReplyUi? {
            val messageHash = optString("message_hash").trim()
            if (messageHash.isEmpty()) return null
            return ChatReplyUi(
                messageHash = messageHash,
                senderHash = optString("sender_hash"),
                senderName = optString("sender_name"),
                preview = optString("preview"),
            )
        }

        /**
         * Entries are trimmed and empty ones dropped, so [" a.jpg ", ""] reads back as the single
         * photo a.jpg.
         */
        private fun parseStringArray(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
        }

        /**
         * Entries that are not JSON objects are skipped; the rest keep their order.
         */
        private fun parseFiles(arr: JSONArray?): List<ChatFileAttachment> {
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.toFile()?.let(::add)
                }
            }
        }

        /**
         * Skips entries that are not objects or have a blank emoji. count defaults to 1 and is
         * raised to at least 1, so a stored count of 0 or -3 reads back as 1.
         */
        private fun parseReactions(arr: JSONArray?): List<MessageReactionUi> {
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val emoji = item.optString("emoji").trim()
                    if (emoji.isEmpty()) continue
                    add(
                        MessageReactionUi(
                            emoji = emoji,
                            count = item.optInt("count", 1).coerceAtLeast(1),
                            reactedByMe = item.optBoolean("reacted_by_me"),
                        ),
                    )
                }
            }
        }
    }
}
