/*
 * Forwards the reduced-motion on/off choice unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateReducedMotion(preferences: AppPreferences, enabled: Boolean) {
    preferences.setReducedMotionEnabled(enabled)
}
