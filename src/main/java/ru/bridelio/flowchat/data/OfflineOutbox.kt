package ru.bridelio.flowchat.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Очередь сообщений, ожидающих отправки. Хранится одним JSON-файлом в
 * `filesDir/e2e/outbox.bin`, зашифрованным через [ChatLocalEncryption].
 *
 * API:
 *  - [enqueue] — добавить/перезаписать сообщение с тем же [OutboxItem.tempId];
 *  - [remove] — удалить по [OutboxItem.tempId];
 *  - [peekAll] — взять весь список;
 *  - [markAttempt] — увеличить счётчик попыток и метку последней попытки.
 *
 * Все методы `synchronized(lock)` — чтобы параллельные вызовы не
 * вступали в гонку на одном и том же файле.
 *
 * **Идемпотентность:** [enqueue] заменяет по [OutboxItem.tempId] —
 * повтор с тем же `temp_id` просто обновит запись без дублирования.
 */
class OfflineOutbox(context: Context) {
    /**
     * Relative to filesDir. The e2e directory is created on the first save, not here.
     */
    private val file: File = File(context.filesDir, "e2e/outbox.bin")
    /**
     * One monitor guards every public method, so each load-modify-save runs as a single step for
     * this instance.
     */
    private val lock = Any()

    fun enqueue(item: OutboxItem) {
        synchronized(lock) {
            val current = loadLocked().toMutableList()
            // Идемпотентность: повтор с тем же temp_id заменяет запись.
            current.removeAll { it.tempId == item.tempId }
            // The item is appended at the end, so a re-enqueued tempId moves behind the others in
            // peekAll order.
            current += item
            saveLocked(current)
        }
    }

    fun remove(tempId: String) {
        synchronized(lock) {
            // Removing a tempId that is not present still rewrites the file with the same items.
            val current = loadLocked().filter { it.tempId != tempId }
            saveLocked(current)
        }
    }

    fun peekAll(): List<OutboxItem> {
        synchronized(lock) { return loadLocked() }
    }

    fun markAttempt(tempId: String) {
        synchronized(lock) {
            // If no item matches the tempId, every item stays unchanged but the file is still
            // saved.
            val current = loadLocked().map {
                if (it.tempId == tempId) it.copy(
                    attempts = it.attempts + 1,
                    lastAttemptAtMs = System.currentTimeMillis()
                ) else it
            }
            saveLocked(current)
        }
    }

    private fun loadLocked(): List<OutboxItem> {
        // A missing or zero-length file means an empty queue.
        if (!file.isFile || file.length() == 0L) return emptyList()
        // Any decrypt or JSON failure also yields an empty list; the unreadable file is first
        // moved aside so the next save, which writes only the items passed to it, keeps it.
        return runCatching {
            val raw = ChatLocalEncryption.decryptUtf8(file.readBytes())
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val photos = o.optJSONArray("photos") ?: JSONArray()
                // A blank reply reads back as null, and so does a ttl of 0 or less. This mirrors
                // saveLocked writing "" and 0 for null.
                OutboxItem(
                    id = o.optString("id"),
                    chatHash = o.optString("chat_hash"),
                    peerUserHash = o.optString("peer"),
                    text = o.optString("text"),
                    photoUrls = (0 until photos.length()).map(photos::optString),
                    replyTo = o.optString("reply").takeIf { it.isNotBlank() },
                    tempId = o.optString("temp_id"),
                    viewOnce = o.optBoolean("view_once"),
                    ttlSeconds = o.optInt("ttl").takeIf { it > 0 },
                    createdAtMs = o.optLong("ts"),
                    attempts = o.optInt("attempts"),
                    requireE2e = o.optBoolean("require_e2e"),
                    lastAttemptAtMs = o.optLong("last_attempt")
                )
            }
        }.getOrElse {
            file.renameTo(File(file.absolutePath + ".bad." + System.currentTimeMillis()))
            emptyList()
        }
    }

    private fun saveLocked(items: List<OutboxItem>) {
        val arr = JSONArray()
        for (item in items) {
            val photos = JSONArray().also { p -> item.photoUrls.forEach(p::put) }
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("chat_hash", item.chatHash)
                    .put("peer", item.peerUserHash)
                    .put("text", item.text)
                    .put("photos", photos)
                    .put("reply", item.replyTo ?: "")
                    .put("temp_id", item.tempId)
                    .put("view_once", item.viewOnce)
                    .put("ttl", item.ttlSeconds ?: 0)
                    .put("ts", item.createdAtMs)
                    .put("attempts", item.attempts)
                    .put("require_e2e", item.requireE2e)
                    .put("last_attempt", item.lastAttemptAtMs)
            )
        }
        file.parentFile?.mkdirs()
        // The data goes to a sibling .tmp file that is renamed over the outbox, so a successful
        // rename never leaves a half-written file. If the rename fails, the bytes are copied
        // across directly.
        val tmp = File(file.absolutePath + ".tmp")
        tmp.writeBytes(ChatLocalEncryption.encryptUtf8(arr.toString()))
        if (!tmp.renameTo(file)) {
            file.writeBytes(tmp.readBytes())
            tmp.delete()
        }
    }

    companion object {
        /** Генерирует новый случайный идентификатор (UUID). */
        fun newId(): String = UUID.randomUUID().toString()
    }
}
