/*
 * Returns uploadChatWallpaper bound to this view model as a suspend function, so callers must
 * invoke it from a coroutine.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

internal fun ChatsViewModel.uploadChatWallpaperRef(): suspend (Uri?) -> String = ::uploadChatWallpaper
