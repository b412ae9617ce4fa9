/*
 * Stores true when enabled, while disabling removes the key, so readers find it absent rather than
 * false.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFeedWallpaperEnabled(enabled: Boolean) {
    if (enabled) {
        set(KEY_FEED_WALLPAPER, true)
    } else {
        remove(KEY_FEED_WALLPAPER)
    }
}
