/*
 * Maps a nearby peer to a linked contact or a temporary identity; peerFromUi builds the peer from
 * UI state, which resolve then classifies.
 */
package ru.bridelio.flowchat.transport.ble

import ru.bridelio.flowchat.data.ChatListItemUi

object NearbyConversationResolver {
    sealed class ResolveResult {
        data class Linked(val contactHash: String, val existingChat: ChatListItemUi?) : ResolveResult()
        data class Temporary(val peer: PeerIdentity) : ResolveResult()
    }

    data class PeerIdentity(
        val userHash: String = "",
        val ephemeralId: String = "",
        val displayName: String = "",
        val username: String = "",
    ) {
        val hasAccount: Boolean get() = userHash.isNotBlank()
    }

    fun resolve(
        peer: PeerIdentity,
        chats: List<ChatListItemUi> = emptyList(),
    ): ResolveResult {
        val hash = peer.userHash.trim()
        // A whitespace-only hash counts as no account, giving Temporary.
        if (hash.isEmpty()) return ResolveResult.Temporary(peer)
        // Case-insensitive match, skipping groups, self chats and chats NearbyChatIds.isNearby
        // accepts; the first match wins.
        val existing = chats.find {
            !it.isGroup && !it.isSelfChat &&
                it.contactHash.equals(hash, ignoreCase = true) &&
                !NearbyChatIds.isNearby(it.chatHash)
        }
        // Linked even with no matching chat; existingChat is then null.
        return ResolveResult.Linked(contactHash = hash, existingChat = existing)
    }

    /**
     * Null fields become empty strings, so a missing hash resolves to Temporary.
     */
    fun peerFromUi(state: NearbyUiState): PeerIdentity = PeerIdentity(
        userHash = state.connectedPeerUserHash.orEmpty(),
        ephemeralId = state.connectedPeerId.orEmpty(),
        displayName = state.connectedPeerName.orEmpty(),
        username = state.connectedPeerUsername.orEmpty(),
    )
}
