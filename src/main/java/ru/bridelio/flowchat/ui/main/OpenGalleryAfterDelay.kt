/*
 * Waits 150 milliseconds, then calls the given avatar gallery callback.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.delay

private suspend fun openGalleryAfterDelay(openGalleryForAvatar: () -> Unit) {
    delay(150)
    openGalleryForAvatar()
}
