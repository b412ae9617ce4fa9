package ru.bridelio.flowchat.transport.ble

/** A single BLE chat message line. */
data class NearbyChatLine(
    val messageId: String,
    val text: String,
    val outgoing: Boolean,
    val delivered: Boolean,
    val failed: Boolean,
    val timestampMs: Long,
    val encrypted: Boolean = false,
)
