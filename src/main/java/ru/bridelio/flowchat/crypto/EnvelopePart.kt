/*
 * Holds one recipient device's nonce and ciphertext with its key version.
 */
package ru.bridelio.flowchat.crypto

data class EnvelopePart(
    val recipientDevice: String,
    val keyVersion: Int,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
)
