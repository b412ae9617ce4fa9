package ru.bridelio.flowchat.crypto

/**
 * Ключи и IV зашифрованных файлов по их URL (LRU, не более 512 записей).
 */
object E2eMediaKeys {
    private val keys = LinkedHashMap<String, KeyIv>(64, 0.75f, true)

    @Synchronized
    fun remember(url: String, keyB64: String, ivB64: String) {
        val k = url.trim()
        if (k.isEmpty() || keyB64.isBlank() || ivB64.isBlank()) return
        keys[k] = KeyIv(keyB64, ivB64)
        while (keys.size > 512) keys.remove(keys.keys.first())
    }

    @Synchronized
    fun get(url: String): KeyIv? = keys[url.trim()]

    data class KeyIv(val keyB64: String, val ivB64: String)
}
