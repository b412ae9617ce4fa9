/*
 * Trust levels for a peer device; REVOKED and CHANGED block encryption.
 */
package ru.bridelio.flowchat.crypto

enum class TrustState {
    UNKNOWN,
    VERIFIED,
    REVOKED,
    CHANGED,
}
