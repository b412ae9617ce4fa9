/*
 * Keeps nearby conversations and messages as JSON arrays in two files under the app's files
 * directory, and every public call rereads and, for writes, rewrites the whole file. All public
 * methods hold one shared lock, so a read-modify-write on either file cannot interleave with
 * another call on the same instance. Loads return an empty list for a missing, empty or
 * unparseable file and skip entries that fail to convert. Saves go through a synced temporary file
 * that is then renamed over the target.
 */
package ru.bridelio.flowchat.data.nearby

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class NearbyLocalStore(context: Context) {
    private val convFile = File(context.filesDir, "nearby/conversations.json")
    private val msgFile = File(context.filesDir, "nearby/messages.json")
    /**
     * Guards both files; the private *Locked helpers expect the caller to already hold it.
     */
    private val lock = Any()

    /**
     * Replaces an entry with the same nearbyConversationId in place, keeping its position;
     * otherwise appends it, then rewrites the whole file.
     */
    fun upsertConversation(conv: NearbyConversation) =
        synchronized(lock) {
            val all = loadConversationsLocked().toMutableList()
            val i = all.indexOfFirst { it.nearbyConversationId == conv.nearbyConversationId }
            if (i >= 0) {
                all[i] = conv
            } else {
                all.add(conv)
            }
            saveConversationsLocked(all)
        }

    fun getConversation(id: String): NearbyConversation? =
        synchronized(lock) { loadConversationsLocked().firstOrNull { it.nearbyConversationId == id } }

    fun getConversationByPeer(peerDeviceId: String): NearbyConversation? =
        synchronized(lock) {
            // Only the argument is trimmed, not the stored ids; the match ignores case, so "AB12 "
            // finds a stored "ab12".
            loadConversationsLocked().firstOrNull { it.peerDeviceId.equals(peerDeviceId.trim(), ignoreCase = true) }
        }

    /**
     * Newest activity first; entries with equal updatedAtMs keep their file order because the sort
     * is stable.
     */
    fun listConversations(): List<NearbyConversation> =
        synchronized(lock) { loadConversationsLocked().sortedByDescending { it.updatedAtMs } }

    fun upsertMessage(message: NearbyMessage) =
        synchronized(lock) {
            val all = loadMessagesLocked().toMutableList()
            val i = all.indexOfFirst { it.messageId == message.messageId }
            if (i >= 0) {
                all[i] = message
            } else {
                all.add(message)
            }
            // Keep only the 500 newest messages per conversation.
            val keep = all.groupBy { it.nearbyConversationId }.flatMap { (_, list) ->
                list.sortedBy { it.timestampMs }.takeLast(500)
            }
            // Trimming happens after the upsert, so a message whose timestampMs is the oldest of
            // 501 in its conversation is dropped even if it was just added. Grouping also reorders
            // the file by conversation.
            saveMessagesLocked(keep)
        }

    fun getMessage(messageId: String): NearbyMessage? =
        synchronized(lock) { loadMessagesLocked().firstOrNull { it.messageId == messageId } }

    fun listMessages(conversationId: String): List<NearbyMessage> =
        synchronized(lock) {
            // Ascending by timestampMs, with ties kept in stored order.
            loadMessagesLocked().filter { it.nearbyConversationId == conversationId }.sortedBy { it.timestampMs }
        }

    /**
     * A null hopCount keeps the stored value. An unknown messageId leaves every message unchanged,
     * but the file is still rewritten.
     */
    fun updateMessageState(messageId: String, state: NearbyDeliveryState, hopCount: Int? = null) =
        synchronized(lock) {
            val all = loadMessagesLocked().map { m ->
                if (m.messageId == messageId) m.copy(state = state, hopCount = hopCount ?: m.hopCount) else m
            }
            saveMessagesLocked(all)
        }

    fun pendingOutgoing(): List<NearbyMessage> =
        synchronized(lock) {
            // Outgoing messages in any of these four states count as not yet delivered; any other
            // state is excluded.
            val pend = setOf(
                NearbyDeliveryState.PENDING,
                NearbyDeliveryState.DISCOVERING_ROUTE,
                NearbyDeliveryState.RELAY_PENDING,
                NearbyDeliveryState.SENDING,
            )
            loadMessagesLocked().filter { it.outgoing && it.state in pend }
        }

    /**
     * True for any stored message with this id, regardless of direction or state. An id removed by
     * the 500-per-conversation trim reads as unprocessed again.
     */
    fun hasProcessed(messageId: String): Boolean =
        synchronized(lock) { loadMessagesLocked().any { it.messageId == messageId } }

    private fun loadConversationsLocked(): List<NearbyConversation> {
        // Avoids parsing when the file does not exist yet or has zero length.
        if (!convFile.isFile || convFile.length() == 0L) return emptyList()
        // A read or parse failure of the whole array yields an empty list. A following upsert then
        // saves only what it built from that empty list.
        return runCatching {
            JSONArray(convFile.readText(Charsets.UTF_8)).let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val o = a.optJSONObject(i) ?: return@mapNotNull null
                    // getString throws when "id" is absent, so that entry is skipped. Other
                    // missing fields fall back to the opt* defaults: an empty string or 0.
                    runCatching { NearbyConversation(
                        nearbyConversationId = o.getString("id"),
                        peerDeviceId = o.optString("peerDeviceId"),
                        peerDisplayName = o.optString("peerDisplayName"),
                        peerUsername = o.optString("peerUsername"),
                        peerUserHash = o.optString("peerUserHash"),
                        peerIdentityKeyB64 = o.optString("peerIdentityKeyB64"),
                        createdAtMs = o.optLong("createdAtMs"),
                        updatedAtMs = o.optLong("updatedAtMs"),
                        lastMessagePreview = o.optString("lastMessagePreview"),
                        unreadCount = o.optInt("unreadCount"),
                    ) }.getOrNull()
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Creates the nearby directory on the first save.
     */
    private fun saveConversationsLocked(list: List<NearbyConversation>) {
        convFile.parentFile?.mkdirs()
        val a = JSONArray()
        list.forEach { c ->
            a.put(
                JSONObject()
                    .put("id", c.nearbyConversationId)
                    .put("peerDeviceId", c.peerDeviceId)
                    .put("peerDisplayName", c.peerDisplayName)
                    .put("peerUsername", c.peerUsername)
                    .put("peerUserHash", c.peerUserHash)
                    .put("peerIdentityKeyB64", c.peerIdentityKeyB64)
                    .put("createdAtMs", c.createdAtMs)
                    .put("updatedAtMs", c.updatedAtMs)
                    .put("lastMessagePreview", c.lastMessagePreview)
                    .put("unreadCount", c.unreadCount),
            )
        }
        writeFileReplacing(convFile, a.toString())
    }

    private fun loadMessagesLocked(): List<NearbyMessage> {
        if (!msgFile.isFile || msgFile.length() == 0L) return emptyList()
        return runCatching {
            JSONArray(msgFile.readText(Charsets.UTF_8)).let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val o = a.optJSONObject(i) ?: return@mapNotNull null
                    // A missing or unrecognised state name falls back to PENDING instead of
                    // dropping the message.
                    val st = runCatching {
                        NearbyDeliveryState.valueOf(o.optString("state", NearbyDeliveryState.PENDING.name))
                    }.getOrDefault(NearbyDeliveryState.PENDING)
                    // messageId and nearbyConversationId are required, so a missing one skips the
                    // entry. An absent transport becomes "ble_direct" and an absent encrypted flag
                    // becomes true.
                    runCatching { NearbyMessage(
                        messageId = o.getString("messageId"),
                        nearbyConversationId = o.getString("nearbyConversationId"),
                        senderDeviceId = o.optString("senderDeviceId"),
                        recipientDeviceId = o.optString("recipientDeviceId"),
                        senderDisplayName = o.optString("senderDisplayName"),
                        text = o.optString("text"),
                        timestampMs = o.optLong("timestampMs"),
                        outgoing = o.optBoolean("outgoing"),
                        state = st,
                        hopCount = o.optInt("hopCount"),
                        transport = o.optString("transport", "ble_direct"),
                        encrypted = o.optBoolean("encrypted", true),
                    ) }.getOrNull()
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveMessagesLocked(list: List<NearbyMessage>) {
        msgFile.parentFile?.mkdirs()
        val a = JSONArray()
        list.forEach { m ->
            a.put(
                JSONObject()
                    .put("messageId", m.messageId)
                    .put("nearbyConversationId", m.nearbyConversationId)
                    .put("senderDeviceId", m.senderDeviceId)
                    .put("recipientDeviceId", m.recipientDeviceId)
                    .put("senderDisplayName", m.senderDisplayName)
                    .put("text", m.text)
                    .put("timestampMs", m.timestampMs)
                    .put("outgoing", m.outgoing)
                    .put("state", m.state.name)
                    .put("hopCount", m.hopCount)
                    .put("transport", m.transport)
                    .put("encrypted", m.encrypted),
            )
        }
        writeFileReplacing(msgFile, a.toString())
    }

    private fun writeFileReplacing(file: File, text: String) {
        // The temporary file sits next to the target, for example nearby/messages.json.tmp.
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            // Flushes the bytes to storage before the rename, so the renamed file holds the
            // complete text.
            it.fd.sync()
        }
        // If the rename fails, the text is written straight into the target, which is not atomic,
        // and the temporary file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(text, Charsets.UTF_8)
            tmp.delete()
        }
    }
}
