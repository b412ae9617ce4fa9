/*
 * Holds one received nearby message with its sender ids, timestamp and flags; duplicate defaults
 * to false.
 */
package ru.bridelio.flowchat.transport.ble

data class NearbyInboundEvent(
    val messageId: String,
    val text: String,
    val senderUserHash: String,
    val senderEphemeralId: String,
    val timestampMs: Long,
    val encrypted: Boolean,
    val duplicate: Boolean = false
)
