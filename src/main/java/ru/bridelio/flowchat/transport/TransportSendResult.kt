/*
 * Send outcome: accepted, or a temporary or permanent failure carrying a reason string.
 */
package ru.bridelio.flowchat.transport

sealed class TransportSendResult {
    data object Accepted : TransportSendResult()
    data class TemporaryFailure(val reason: String) : TransportSendResult()
    data class PermanentFailure(val reason: String) : TransportSendResult()
}
