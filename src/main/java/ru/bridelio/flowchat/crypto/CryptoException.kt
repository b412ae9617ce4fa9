/*
 * Exception subclass that carries only a message string and no cause.
 */
package ru.bridelio.flowchat.crypto

class CryptoException(message: String) : Exception(message)
