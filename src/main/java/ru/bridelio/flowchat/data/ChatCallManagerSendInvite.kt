/*
 * Emits an "invite" signal typed by media to peerHash; a null peerHash is passed through.
 */
package ru.bridelio.flowchat.data

internal fun sendInvite(client: ChatWebSocketClient, chatHash: String, callId: String, media: String, peerHash: String?) {
    client.sendWebRtcSignal(chatHash, callId, kind = "invite", type = media, toUserHash = peerHash)
}
