package ru.bridelio.flowchat.data

/**
 * Стабильная идентичность системных пушей. [notificationId] и [tag] всегда
 * считаются одинаково для одного chat_hash; повтор в пределах [DEDUPE_WINDOW_MS]
 * подавляется по [ChatPushIdentity.wasShownRecently].
 */
object ChatPushIdentity {
    const val EXTRA_CHAT_HASH = "flowchat_open_chat_hash"
    const val DEDUPE_WINDOW_MS = 120_000L

    /**
     * In-memory only; every access locks on the map itself.
     */
    private val lastShownAtMs = mutableMapOf<String, Long>()

    fun notificationId(chatHash: String): Int {
        val normalized = chatHash.trim().lowercase()
        if (normalized.isEmpty()) return 70_000
        // Masking the sign bit keeps ids in 70_000..79_999, so different chats can share an id. A
        // blank hash maps to 70_000.
        return 70_000 + (normalized.hashCode().and(Int.MAX_VALUE) % 10_000)
    }

    /**
     * Trimmed but not lowercased, unlike the id and dedupe keys.
     */
    fun tag(chatHash: String): String = "flowchat-chat-${chatHash.trim()}"

    fun markShown(chatHash: String, nowMs: Long = System.currentTimeMillis()) {
        val key = chatHash.trim().lowercase()
        if (key.isEmpty()) return
        synchronized(lastShownAtMs) { lastShownAtMs[key] = nowMs }
    }

    fun wasShownRecently(chatHash: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val key = chatHash.trim().lowercase()
        if (key.isEmpty()) return false
        val last = synchronized(lastShownAtMs) { lastShownAtMs[key] } ?: return false
        // Half-open window: exactly 120_000 ms, or a later stored time, is not recent.
        return nowMs - last in 0L until DEDUPE_WINDOW_MS
    }

    fun clearShown(chatHash: String) {
        val key = chatHash.trim().lowercase()
        if (key.isEmpty()) return
        synchronized(lastShownAtMs) { lastShownAtMs.remove(key) }
    }
}
