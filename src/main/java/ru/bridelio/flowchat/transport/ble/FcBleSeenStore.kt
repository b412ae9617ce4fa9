/*
 * Detects repeated message ids over a sliding window: new trimmed ids are queued, and beyond
 * capacity the oldest are evicted, after which they count as new again.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Log

import java.util.concurrent.ConcurrentHashMap

class FcBleSeenStore(private val capacity: Int = 512) {
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val order = ArrayDeque<String>()

    @Synchronized
    fun rememberOrDuplicate(messageId: String): Boolean {
        val clean = messageId.trim()
        // Blank ids are reported as duplicates.
        if (clean.isEmpty()) return true
        if (!seen.add(clean)) {
            runCatching { Log.d("FlowChatNearby", "duplicate packet dropped") }
            return true
        }
        order.addLast(clean)
        while (order.size > capacity) {
            val oldest = order.removeFirst()
            seen.remove(oldest)
        }
        return false
    }
}
