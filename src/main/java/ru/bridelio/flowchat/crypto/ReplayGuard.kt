package ru.bridelio.flowchat.crypto

/**
 * Защита от replay / повторного применения.
 *
 * Идея: `messageId` уникален. Дополнительно — `(senderDevice, keyVersion, nonce)`:
 * AES-GCM с одним ключом и повторным nonce = компрометация, поэтому ПОВТОРНЫЙ nonce
 * от того же отправителя с той же версией ключа отклоняется.
 *
 * Дополнительно:
 *  • окно допустимой даты (отсеиваем пакеты из далёкого прошлого/будущего),
 *  • лимит количества id и nonce.
 *
 * commit отделён от validate: проверка не помечает пакет как увиденный.
 *
 * Состояние in-memory, экспорт/импорт через exportIds/exportNonces/importSnapshot.
 * Потокобезопасность обеспечивается синхронизированными методами.
 */
class ReplayGuard(
    private val maxIds: Int = 4096,
    private val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Access order is on, so a put or get moves a key to the tail; past maxIds the least recently
    // touched key is evicted, and its packet would pass validate again.
    private val seenIds = object : LinkedHashMap<String, Long>(maxIds, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > maxIds
    }
    private val seenNonces = object : LinkedHashMap<String, Boolean>(maxIds, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > maxIds
    }

    @Synchronized fun hasId(messageId: String) = messageId.isNotBlank() && seenIds.containsKey(messageId)

    /**
     * Проверяет пакет БЕЗ пометки. true = можно расшифровывать.
     *
     * @param allowSeen true — принимать РАНЕЕ увиденные (по id или nonce) пакеты
     *   для повторной обработки; false — отклонять их.
     */
    @Synchronized
    fun validate(envelope: MessageEnvelope, allowSeen: Boolean = false): Boolean {
        if (envelope.messageId.isBlank()) return false
        if (envelope.algorithm != "x25519-hkdf-aes256gcm") return false
        // Допустимо не более 48ч в будущее и не старше max(maxAgeMs, 30 дней).
        val nowMs = clock()
        if (envelope.timestampMs > 0) {
            if (envelope.timestampMs > nowMs + 48L * 60 * 60 * 1000) return false
            // Timestamps of zero or below skip this window. With the default 7-day maxAgeMs the
            // 30-day floor wins, so packets up to 30 days old pass.
            if (nowMs - envelope.timestampMs > Math.max(maxAgeMs, 30L * 24 * 60 * 60 * 1000)) return false
        }
        if (seenIds.containsKey(envelope.messageId)) return allowSeen
        for (part in envelope.parts) {
            if (part.nonce.size != 12) return false
            // The same nonce under another keyVersion or senderDevice makes a different key, so it
            // is not counted as a repeat.
            val k = "${envelope.senderDevice}|${part.keyVersion}|${E2ePrimitives.b64(part.nonce)}"
            if (seenNonces.containsKey(k)) return allowSeen
        }
        return true
    }

    /** Помечает id и nonce пакета как увиденные. */
    @Synchronized fun commit(envelope: MessageEnvelope) {
        seenIds[envelope.messageId] = envelope.timestampMs
        for (part in envelope.parts) {
            val k = "${envelope.senderDevice}|${part.keyVersion}|${E2ePrimitives.b64(part.nonce)}"
            seenNonces[k] = true
        }
    }

    /** validate + commit одной операцией. */
    @Synchronized
    fun accept(envelope: MessageEnvelope): Boolean {
        // Both calls hold the same monitor, so no other thread can commit this envelope between
        // check and mark.
        if (!validate(envelope)) return false
        commit(envelope)
        return true
    }

    /** Пометка id без проверки пакета. */
    @Synchronized fun rememberOnly(messageId: String) {
        if (messageId.isNotBlank()) seenIds[messageId] = clock()
    }

    /** Экспорт снапшота. */
    @Synchronized fun exportIds(): List<String> = seenIds.keys.toList()
    @Synchronized fun exportNonces(): List<String> = seenNonces.keys.toList()

    @Synchronized fun importSnapshot(ids: List<String>, nonces: List<String>) {
        // Imported ids get the current clock value, not their original timestamps.
        for (id in ids) seenIds[id] = clock()
        for (n in nonces) seenNonces[n] = true
    }
}
