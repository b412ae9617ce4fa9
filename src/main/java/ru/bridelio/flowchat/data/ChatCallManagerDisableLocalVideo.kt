/*
 * Turns off local video by delegating to ChatCallManager's internal routine.
 */
package ru.bridelio.flowchat.data

internal suspend fun disableLocalVideo() {
    ChatCallManager.disableLocalVideoInternal()
}
