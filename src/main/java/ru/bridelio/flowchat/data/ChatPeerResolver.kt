package ru.bridelio.flowchat.data

/**
 * Единый классификатор типа собеседника.
 */
object ChatPeerResolver {
    /** Тип собеседника. */
    enum class PeerKind {
        SELF_FAVORITES,
        DELETED_ACCOUNT,
        BLOCKED_ACCOUNT,
        REGULAR_USER,
        UNKNOWN_USER,
    }

    /**
     * Классифицирует собеседника по флагам, типу, статусу аккаунта, хэшу контакта и имени.
     */
    fun resolve(
        isGroup: Boolean,
        peerType: String?,
        isSelfChatFlag: Boolean,
        isDeletedAccountFlag: Boolean,
        isBlockedAccountFlag: Boolean = false,
        accountStatus: String?,
        contactHash: String?,
        name: String?,
    ): PeerKind {
        // Groups skip every other check.
        if (isGroup) return PeerKind.REGULAR_USER
        val type = peerType?.trim()?.lowercase().orEmpty()
        val status = accountStatus?.trim()?.lowercase().orEmpty()
        // Order matters: deleted wins over blocked, and blocked over self. Type and status are
        // trimmed and lowercased first.
        if (isDeletedAccountFlag || type == "deleted_account" || status == "deleted") {
            return PeerKind.DELETED_ACCOUNT
        }
        if (isBlockedAccountFlag || type == "blocked_account" || status == "blocked") {
            return PeerKind.BLOCKED_ACCOUNT
        }
        if (type == "self" || isSelfChatFlag) return PeerKind.SELF_FAVORITES
        // Unknown only when both the contact hash and the name are null or blank.
        if (contactHash.isNullOrBlank() && name.isNullOrBlank()) return PeerKind.UNKNOWN_USER
        return PeerKind.REGULAR_USER
    }

    /** Отображаемое название для каждого типа. */
    fun displayNameRu(kind: PeerKind, fallbackName: String): String = when (kind) {
        PeerKind.SELF_FAVORITES -> "Избранное"
        PeerKind.DELETED_ACCOUNT -> "Удалённый аккаунт"
        PeerKind.BLOCKED_ACCOUNT -> "Аккаунт заблокирован"
        PeerKind.UNKNOWN_USER -> "Чат"
        // A blank name gets the same label as an unknown peer.
        PeerKind.REGULAR_USER -> fallbackName.ifBlank { "Чат" }
    }

    /**
     * Only deleted and blocked peers are read-only; UNKNOWN_USER can still compose.
     */
    fun canCompose(kind: PeerKind): Boolean = when (kind) {
        PeerKind.DELETED_ACCOUNT,
        PeerKind.BLOCKED_ACCOUNT,
        -> false
        else -> true
    }
}
