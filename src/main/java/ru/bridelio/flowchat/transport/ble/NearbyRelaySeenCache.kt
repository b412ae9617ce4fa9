package ru.bridelio.flowchat.transport.ble

/**
 * Ограниченное множество уже встречавшихся ключей BLE relay.
 * При переполнении вытесняются самые старые записи.
 */
class NearbyRelaySeenCache(private val capacity: Int = NearbyRelayLimits.MAX_CACHED_PACKETS) {
    /**
     * Insertion order makes the iterator's first key the oldest, so it is evicted first.
     */
    private val ids = LinkedHashSet<String>()

    /** true, если ключ пуст или уже встречался. Иначе запоминает и возвращает false. */
    @Synchronized
    fun seenOrRemember(key: String): Boolean {
        val trimmed = key.trim()
        // Blank keys are reported as seen and never stored.
        if (trimmed.isEmpty()) return true
        if (!ids.add(trimmed)) return true
        while (ids.size > capacity) {
            val it = ids.iterator()
            if (!it.hasNext()) break
            it.next()
            it.remove()
        }
        return false
    }
}
