@file:JvmName("ChatDraftKt")

package ru.bridelio.flowchat.data

/** True for a 16-char hex hash, the form of server message hashes. */
fun isServerMessageHash(hash: String): Boolean {
    // Trimmed and lowercased first, so " ABCDEF0123456789 " counts as valid.
    val normalized = hash.trim().lowercase()
    return normalized.length == 16 && normalized.all { ch ->
        ch in '0'..'9' || ch in 'a'..'f'
    }
}
