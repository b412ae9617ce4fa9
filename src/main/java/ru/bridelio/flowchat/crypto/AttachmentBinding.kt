package ru.bridelio.flowchat.crypto

/**
 * Attachment integrity binding: a hex digest over the attachment's url, size, content hash and key id,
 * so that a receiver can check that the file metadata it got matches what the sender bound.
 */
object AttachmentBinding {
    /** SHA256("fcatt|v1|url|size|sha256|keyId") as lowercase hex; the content hash is lowercased first. */
    fun digest(url: String, size: Long, sha256Hex: String, keyId: Int): String {
        val s = "fcatt|v1|$url|$size|${sha256Hex.lowercase()}|$keyId"
        return E2ePrimitives.sha256(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun matches(url: String, size: Long, sha256Hex: String, keyId: Int, expected: String): Boolean {
        // A SHA-256 digest is 64 hex characters, so any other length is rejected before hashing.
        if (expected.length != 64) return false
        // Lowercasing the expected value lets an uppercase hex digest still match.
        return digest(url, size, sha256Hex, keyId) == expected.lowercase()
    }
}
