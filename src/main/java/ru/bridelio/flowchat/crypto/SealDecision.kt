package ru.bridelio.flowchat.crypto

/**
 * Результат попытки запечатать сообщение.
 */
sealed class SealDecision {
    /** wire-пакет готов к отправке. */
    data class Encrypted(val wire: String) : SealDecision()
    /** Отправка plaintext без шифрования. */
    data class Legacy(val plaintext: String) : SealDecision()
    /** Отправка заблокирована. */
    data object Blocked : SealDecision()
}
