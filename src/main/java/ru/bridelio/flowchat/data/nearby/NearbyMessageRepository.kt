/*
 * Keeps nearby conversations and messages in a local store and mirrors them into two state flows
 * for observers. The single process-wide instance comes from get, which builds it once from the
 * application context. Each write goes to the store first, and the affected flow is then reloaded
 * from the store rather than patched in memory. openConversation sets which conversation the
 * activeMessages flow follows, and later appends and state changes reload that flow only when they
 * touch that conversation.
 */
package ru.bridelio.flowchat.data.nearby

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NearbyMessageRepository(context: Context) {

    companion object {
        @Volatile private var INSTANCE: NearbyMessageRepository? = null

        fun get(context: Context): NearbyMessageRepository {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NearbyMessageRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val store = NearbyLocalStore(context.applicationContext)

    /**
     * Seeded with a synchronous store read when the repository is constructed.
     */
    private val _conversations = MutableStateFlow(store.listConversations())
    private val _activeMessages = MutableStateFlow<List<NearbyMessage>>(emptyList())

    val conversations: StateFlow<List<NearbyConversation>> = _conversations.asStateFlow()
    val activeMessages: StateFlow<List<NearbyMessage>> = _activeMessages.asStateFlow()

    /**
     * Written by openConversation and read by appendLocal and updateState to decide whether the
     * message list must be reloaded.
     */
    @Volatile
    private var activeConversationId: String? = null

    fun refreshConversations() {
        _conversations.value = store.listConversations()
    }

    /**
     * Opening a conversation also resets its unread count to zero, and the conversation list is
     * refreshed only when that count was above zero.
     */
    fun openConversation(conversationId: String): NearbyConversation? {
        activeConversationId = conversationId
        val conversation = store.getConversation(conversationId)
        _activeMessages.value = store.listMessages(conversationId)
        if (conversation != null && conversation.unreadCount > 0) {
            store.upsertConversation(conversation.copy(unreadCount = 0))
            refreshConversations()
        }
        return conversation
    }

    fun getOrCreateConversation(
        peerDeviceId: String,
        peerDisplayName: String = "",
        peerUsername: String = "",
        peerUserHash: String = "",
        peerIdentityKeyB64: String = "",
    ): NearbyConversation {
        val existing = store.getConversationByPeer(peerDeviceId)
        if (existing != null) {
            // Blank arguments keep the stored values: passing an empty peerDisplayName leaves the
            // existing name unchanged, while updatedAtMs is always bumped.
            val updated = existing.copy(
                peerDisplayName = peerDisplayName.ifBlank { existing.peerDisplayName },
                peerUsername = peerUsername.ifBlank { existing.peerUsername },
                peerUserHash = peerUserHash.ifBlank { existing.peerUserHash },
                peerIdentityKeyB64 = peerIdentityKeyB64.ifBlank { existing.peerIdentityKeyB64 },
                updatedAtMs = System.currentTimeMillis(),
            )
            store.upsertConversation(updated)
            refreshConversations()
            return updated
        }
        val nowMs = System.currentTimeMillis()
        val created = NearbyConversation(
            nearbyConversationId = NearbyIds.conversationIdForPeer(peerDeviceId),
            peerDeviceId = peerDeviceId,
            peerDisplayName = peerDisplayName,
            peerUsername = peerUsername,
            peerUserHash = peerUserHash,
            peerIdentityKeyB64 = peerIdentityKeyB64,
            createdAtMs = nowMs,
            updatedAtMs = nowMs,
        )
        store.upsertConversation(created)
        refreshConversations()
        return created
    }

    fun appendLocal(
        message: NearbyMessage,
        preview: String = message.text,
        incrementUnread: Boolean = false,
    ) {
        // An incoming message whose id the store already reports as processed is dropped before
        // any write, while outgoing messages are always upserted.
        if (store.hasProcessed(message.messageId) && !message.outgoing) return
        store.upsertMessage(message)
        // If the conversation is missing, the message stays stored, but the conversation list and
        // active messages are not refreshed.
        val conversation = store.getConversation(message.nearbyConversationId) ?: return
        // The unread count grows by exactly one per call, and only when incrementUnread is true.
        val unread = if (incrementUnread) conversation.unreadCount + 1 else conversation.unreadCount
        store.upsertConversation(
            conversation.copy(
                updatedAtMs = message.timestampMs,
                lastMessagePreview = preview.take(120),
                unreadCount = unread,
            ),
        )
        refreshConversations()
        if (activeConversationId == message.nearbyConversationId) {
            _activeMessages.value = store.listMessages(message.nearbyConversationId)
        }
    }

    fun updateState(
        messageId: String,
        state: NearbyDeliveryState,
        hopCount: Int? = null,
    ) {
        store.updateMessageState(messageId, state, hopCount)
        // When the message is not found after the state write, the method returns without
        // refreshing any flow.
        val message = store.getMessage(messageId) ?: return
        if (activeConversationId == message.nearbyConversationId) {
            _activeMessages.value = store.listMessages(message.nearbyConversationId)
        }
        refreshConversations()
    }

    fun getMessage(messageId: String): NearbyMessage? = store.getMessage(messageId)

    fun getConversation(conversationId: String): NearbyConversation? = store.getConversation(conversationId)

    fun pendingOutgoing(): List<NearbyMessage> = store.pendingOutgoing()

    fun hasProcessed(messageId: String): Boolean = store.hasProcessed(messageId)
}
