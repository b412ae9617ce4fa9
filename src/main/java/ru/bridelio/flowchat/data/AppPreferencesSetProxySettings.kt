/*
 * Writes all five proxy settings keys into a preferences edit on every call.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyProxySettings(
    preferences: MutablePreferences,
    settings: ProxySettings,
) {
    preferences[KEY_PROXY_ENABLED] = settings.enabled
    preferences[KEY_PROXY_HOST] = settings.normalizedHost()
    // The port is stored as text, the username is trimmed, and the password is kept as given.
    preferences[KEY_PROXY_PORT] = settings.normalizedPort().toString()
    preferences[KEY_PROXY_USERNAME] = settings.username.trim()
    preferences[KEY_PROXY_PASSWORD] = settings.password
}
