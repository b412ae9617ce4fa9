/*
 * Saves the default chat wallpaper URL to AppPreferences as given, without any validation.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun saveDefaultChatWallpaperUrl(
            preferences: AppPreferences,
            url: String
        ) {
            preferences.setDefaultChatWallpaperUrl(url)
        }
