/*
 * Immutable row model for a chat list: identifying hashes, display and avatar text, last-message
 * details, unread count and status flags. Parameters from contactLastSeen onward have defaults, so
 * callers may omit them.
 */
package ru.bridelio.flowchat.data

/**
 * The generated equals and copy cover every constructor field.
 */
data class ChatListItemUi(
    val chatHash: String,
    val contactHash: String,
    val name: String,
    val avatarLetters: String,
    val avatarColor: String,
    val avatarUrl: String,
    val isOnline: Boolean,
    val unreadCount: Int,
    val lastMessage: String,
    val lastMessageTime: String,
    val lastMessageTs: Long,
    val lastMessageSenderHash: String,
    val lastMessageOutgoing: Boolean,
    val lastMessageIsRead: Boolean,
    val isGroup: Boolean,
    val isSelfChat: Boolean,
    val groupAvatarUrl: String,
    val contactLastSeen: String? = null,
    val isChannel: Boolean = false,
    val isBot: Boolean = false,
    val botDescription: String = "",
    val role: String = "member",
    val isMuted: Boolean = false,
    val draftPreview: String = "",
    val isDeletedAccount: Boolean = false,
    val isBlockedAccount: Boolean = false,
)
