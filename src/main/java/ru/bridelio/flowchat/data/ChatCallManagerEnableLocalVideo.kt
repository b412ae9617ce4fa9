/*
 * Enables local video only when video call permissions are confirmed.
 */
package ru.bridelio.flowchat.data

import android.content.Context

internal suspend fun enableLocalVideo(ctx: Context) {
    if (!CallPermissionBridge.ensureForCall(ctx, withVideo = true)) return
    ChatCallManager.enableLocalVideoInternal()
}
