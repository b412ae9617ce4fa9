/*
 * Forwards the whole ProxySettings object unchanged to AppPreferences in a single call.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.ProxySettings

internal suspend fun updateProxySettings(preferences: AppPreferences, settings: ProxySettings) {
    preferences.setProxySettings(settings)
}
