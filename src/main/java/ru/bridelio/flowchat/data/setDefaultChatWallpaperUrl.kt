package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The URL is resolved through ChatWallpapers before trimming, so the built-in and empty checks
 * apply to the resolved value.
 */
internal fun MutablePreferences.setDefaultChatWallpaperUrl(url: String) {
    val t = ChatWallpapers.getEffectiveChatBackground(url).trim()
    // Empty or the built-in wallpaper clears the stored value; otherwise it is capped at 1024 chars
    if (t.isEmpty() || t == "flowchat-builtin") {
        remove(KEY_DEFAULT_CHAT_WALLPAPER)
    } else {
        this[KEY_DEFAULT_CHAT_WALLPAPER] = t.take(1024)
    }
}
