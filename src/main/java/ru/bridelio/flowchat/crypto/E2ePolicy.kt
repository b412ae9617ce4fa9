package ru.bridelio.flowchat.crypto

/**
 * Политика шифрования личных чатов.
 */
enum class E2ePolicy {
    Automatic,
    Require,
}
