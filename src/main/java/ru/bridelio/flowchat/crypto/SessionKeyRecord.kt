package ru.bridelio.flowchat.crypto

/**
 * Приватная запись сессионного ключа.
 */
data class SessionKeyRecord(
    val peerUserHash: String,
    val peerDeviceId: String,
    val keyVersion: Int,
    val key: ByteArray,          // сессионный ключ
    val createdAtMs: Long,
    /** Признак ретированного ключа. */
    val retired: Boolean = false
)
