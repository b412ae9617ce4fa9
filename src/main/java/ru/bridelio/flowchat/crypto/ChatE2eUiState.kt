/*
 * Declares four named chat encryption states as a plain enum, without behaviour.
 */
package ru.bridelio.flowchat.crypto

enum class ChatE2eUiState {
    LEGACY,
    PENDING,
    READY,
    ALERT
}
