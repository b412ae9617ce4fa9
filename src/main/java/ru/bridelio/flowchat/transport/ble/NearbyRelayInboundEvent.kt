package ru.bridelio.flowchat.transport.ble

/**
 * fromDeviceId is the neighbour that handed it over and may differ from sourceDeviceId.
 */
data class NearbyRelayInboundEvent(
    /** Конверт, принятый от соседа. */
    val envelope: NearbyRelayEnvelope,
    val fromDeviceId: String
)
