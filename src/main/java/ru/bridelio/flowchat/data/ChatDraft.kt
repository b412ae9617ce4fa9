package ru.bridelio.flowchat.data

/** Chat hashes of draft-only conversations, marked with the "draft:" prefix. */
object ChatDraft {
    private const val PREFIX = "draft:"

    fun isDraft(chatHash: String): Boolean = chatHash.startsWith(PREFIX)

    /**
     * A hash without the prefix is returned unchanged.
     */
    fun peerHash(chatHash: String): String = chatHash.removePrefix(PREFIX)

    /**
     * Inverse of peerHash: peerHash(chatHashForPeer("x")) == "x".
     */
    fun chatHashForPeer(peerHash: String): String = PREFIX + peerHash
}
