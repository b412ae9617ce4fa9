/*
 * Records a call's video flag, status and duration in seconds.
 */
package ru.bridelio.flowchat.data

data class ChatCallLog(val isVideo: Boolean, val status: String, val durationSec: Int)
