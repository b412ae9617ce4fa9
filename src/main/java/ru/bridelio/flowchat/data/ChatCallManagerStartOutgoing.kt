/*
 * Begins an outgoing call once CallPermissionBridge confirms permissions, asking for video ones
 * only when media equals "video"; on refusal nothing starts.
 */
package ru.bridelio.flowchat.data

import android.content.Context

internal suspend fun startOutgoing(
    ctx: Context, media: String, chatHash: String, peerHash: String,
    peerName: String, peerAvatarUrl: String, peerAvatarColor: String,
    peerAvatarLetters: String,
) {
    if (!CallPermissionBridge.ensureForCall(ctx, withVideo = media == "video")) return
    ChatCallManager.startOutgoingInternal(chatHash, peerHash, peerName, media, peerAvatarUrl, peerAvatarColor, peerAvatarLetters)
}
