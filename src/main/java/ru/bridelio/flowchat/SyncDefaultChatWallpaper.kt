/*
 * Reconciles the stored default chat wallpaper with the wallpaper list fetched over a new HTTP
 * client, and writes the resolved value back only when it differs.
 */
package ru.bridelio.flowchat

import kotlinx.coroutines.flow.first
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.ChatWallpapers
import ru.bridelio.flowchat.data.FlowChatHttp

suspend fun syncDefaultChatWallpaper(appPreferences: AppPreferences) {
    val client = FlowChatHttp.newClient()
    val wallpapers = ChatWallpapers.load(client)
    // first() takes just the current stored value instead of collecting the preference flow.
    val current = appPreferences.defaultChatWallpaperUrl.first()
    val resolved = ChatWallpapers.getEffectiveChatBackground(current, wallpapers)
    // Persist the resolved wallpaper unless it is the built-in fallback.
    if (resolved != current && resolved != "flowchat-builtin") {
        appPreferences.setDefaultChatWallpaperUrl(resolved)
    }
}
