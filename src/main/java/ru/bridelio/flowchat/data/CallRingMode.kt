/*
 * Selects incoming ringing or outgoing ringback in CallSoundManager.
 */
package ru.bridelio.flowchat.data

enum class CallRingMode {
    Incoming,
    Outgoing,
}
