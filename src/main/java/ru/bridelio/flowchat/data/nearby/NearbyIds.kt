/*
 * Builds conversation IDs from a fixed prefix plus the trimmed peer ID, and recognises them by
 * that prefix regardless of case.
 */
package ru.bridelio.flowchat.data.nearby

object NearbyIds {
    const val CONVERSATION_PREFIX = "nearby-conv:"

    fun conversationIdForPeer(peerDeviceId: String): String {
        // All blank peer IDs map to "nearby-conv:unknown".
        val peer = peerDeviceId.trim().ifBlank { "unknown" }
        return CONVERSATION_PREFIX + peer
    }

    fun isNearbyConversation(id: String): Boolean =
        id.startsWith(CONVERSATION_PREFIX, ignoreCase = true)
}
