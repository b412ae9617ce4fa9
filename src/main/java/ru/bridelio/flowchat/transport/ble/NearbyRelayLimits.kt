package ru.bridelio.flowchat.transport.ble

/** Лимиты BLE-relay: TTL 10 мин (макс. 60 мин), max 5 hops, cache 100, storage 256 KB. */
object NearbyRelayLimits {
    const val MAX_HOPS = 5
    /**
     * 60 min is 3,600,000 ms; both create and fromJson cap expiry with this.
     */
    const val MAX_TTL_MS = 60L * 60 * 1000
    const val DEFAULT_TTL_MS = 10L * 60 * 1000
    const val MAX_STORAGE_BYTES = 256 * 1024
    const val MAX_CACHED_PACKETS = 100
    const val MAX_CONNECTIONS = 5
    /** Максимальный размер конверта в байтах. */
    const val MAX_ENVELOPE_BYTES = 512
}
