/*
 * Immutable value pairing a message id with a status string.
 */
package ru.bridelio.flowchat.transport.ble

data class NearbyAckEvent(
    val messageId: String,
    val status: String,
)
