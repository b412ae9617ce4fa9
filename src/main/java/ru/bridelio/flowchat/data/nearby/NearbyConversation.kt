/*
 * Immutable record of one Nearby conversation with a single peer device. Peer profile fields and
 * the preview default to empty strings, and the unread count defaults to zero.
 */
package ru.bridelio.flowchat.data.nearby

data class NearbyConversation(
    val nearbyConversationId: String,
    val peerDeviceId: String,
    val peerDisplayName: String = "",
    val peerUsername: String = "",
    val peerUserHash: String = "",
    val peerIdentityKeyB64: String = "",
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val lastMessagePreview: String = "",
    val unreadCount: Int = 0,
)
