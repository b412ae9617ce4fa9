/*
 * Carries one message's ids, payload bytes and string metadata to a transport. Equality and
 * hashing are overridden so the payload is compared by content.
 */
package ru.bridelio.flowchat.transport

/** Пакет для транспортного уровня. */
data class TransportPacket(
    val clientMessageId: String,
    val chatHash: String,
    val payload: ByteArray,
    val meta: Map<String, String> = emptyMap(),
) {
    /**
     * Separate arrays with equal bytes compare equal; data-class equality would compare the array
     * references instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransportPacket) return false
        return clientMessageId == other.clientMessageId &&
            chatHash == other.chatHash &&
            payload.contentEquals(other.payload) &&
            meta == other.meta
    }

    override fun hashCode(): Int {
        var result = clientMessageId.hashCode()
        result = 31 * result + chatHash.hashCode()
        // contentHashCode keeps hashing consistent with the contentEquals used in equals.
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + meta.hashCode()
        return result
    }
}
