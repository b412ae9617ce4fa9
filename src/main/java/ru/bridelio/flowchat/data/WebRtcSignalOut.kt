/*
 * Pairs an outgoing WebRTC signal type with its JSON payload.
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

data class WebRtcSignalOut(
    val type: String,
    val payload: JSONObject,
)
