/*
 * Immutable record of one nearby chat message, holding its conversation, sender and recipient
 * devices, text, delivery state, hop count, transport label and encryption flag.
 */
package ru.bridelio.flowchat.data.nearby

data class NearbyMessage(
    val messageId: String,
    val nearbyConversationId: String,
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val senderDisplayName: String = "",
    val text: String,
    val timestampMs: Long,
    val outgoing: Boolean,
    val state: NearbyDeliveryState = NearbyDeliveryState.PENDING,
    val hopCount: Int = 0,
    val transport: String = "ble_direct",
    val encrypted: Boolean = true,
)
