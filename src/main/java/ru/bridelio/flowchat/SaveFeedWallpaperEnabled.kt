/*
 * Saves whether the feed wallpaper is enabled by passing the flag to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun saveFeedWallpaperEnabled(
            preferences: AppPreferences,
            enabled: Boolean
        ) {
            preferences.setFeedWallpaperEnabled(enabled)
        }
