/*
 * Nine delivery states for a Nearby message. The enum itself defines no transitions between them.
 */
package ru.bridelio.flowchat.data.nearby

/**
 * Состояния доставки Nearby сообщения.
 */
enum class NearbyDeliveryState {
    PENDING,
    DISCOVERING_ROUTE,
    SENDING,
    SENT,
    RELAY_PENDING,
    RELAYED,
    DELIVERED,
    FAILED,
    EXPIRED,
}
