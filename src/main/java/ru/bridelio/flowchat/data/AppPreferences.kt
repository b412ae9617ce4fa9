package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name. Renaming the file leaves the
 * old saved values behind, and a second DataStore on the same file in one process fails.
 */
internal val Context.appPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_app_prefs")

/**
 * The key strings are what gets stored. Changing one drops the value already saved under it, and
 * each name must keep a single type.
 */
internal val KEY_TOOLBAR_LABELS = booleanPreferencesKey("flowchat_toolbar_labels")
internal val KEY_THEME = stringPreferencesKey("flowchat_theme")
internal val KEY_LANGUAGE = stringPreferencesKey("flowchat_lang")
internal val KEY_CHAT_THEME = stringPreferencesKey("flowchat_chat_theme_preset")
internal val KEY_CHAT_STARS = booleanPreferencesKey("flowchat_chat_stars_enabled")
internal val KEY_DEFAULT_CHAT_WALLPAPER = stringPreferencesKey("flowchat_default_chat_wallpaper_v1")
internal val KEY_FEED_WALLPAPER = booleanPreferencesKey("flowchat_feed_wallpaper_v1")
internal val KEY_BLE_EXPERIMENTAL = booleanPreferencesKey("flowchat_ble_experimental_v1")
internal val KEY_NEARBY_DISPLAY_NAME = stringPreferencesKey("flowchat_nearby_display_name_v1")
internal val KEY_NEARBY_RELAY = booleanPreferencesKey("flowchat_nearby_relay_v1")
internal val KEY_NEARBY_PROFILE_HIDDEN = booleanPreferencesKey("flowchat_nearby_profile_hidden_v1")
internal val KEY_PREMIUM_BADGE_STYLE = stringPreferencesKey("flowchat_premium_badge_style_v1")
internal val KEY_PREMIUM_BADGE_EMOJI = stringPreferencesKey("flowchat_premium_badge_emoji_v1")
internal val KEY_NOTIFY_MESSAGES = booleanPreferencesKey("flowchat_notify_messages")
internal val KEY_NOTIFY_CALLS = booleanPreferencesKey("flowchat_notify_calls")
internal val KEY_CALL_RINGTONE = booleanPreferencesKey("flowchat_call_ringtone_enabled")
internal val KEY_DOUBLE_TAP_REACTION = booleanPreferencesKey("flowchat_double_tap_reaction_enabled_v1")
internal val KEY_DOUBLE_TAP_EMOJI = stringPreferencesKey("flowchat_double_tap_reaction_v1")
internal val KEY_MESSAGE_TEXT_SCALE = stringPreferencesKey("flowchat_message_text_scale_v1")
internal val KEY_NOISE_SUPPRESSION = booleanPreferencesKey("flowchat_noise_suppression_v1")
internal val KEY_CHAT_COMPACT_ALIGN = booleanPreferencesKey("flowchat_chat_compact_align_v1")
internal val KEY_PROXY_ENABLED = booleanPreferencesKey("flowchat_proxy_enabled")
internal val KEY_PROXY_HOST = stringPreferencesKey("flowchat_proxy_host")
/**
 * The port is stored as text and parsed in toProxySettings.
 */
internal val KEY_PROXY_PORT = stringPreferencesKey("flowchat_proxy_port")
internal val KEY_PROXY_USERNAME = stringPreferencesKey("flowchat_proxy_username")
internal val KEY_PROXY_PASSWORD = stringPreferencesKey("flowchat_proxy_password")
internal val KEY_REDUCED_MOTION = booleanPreferencesKey("flowchat_reduced_motion_v1")
internal val KEY_ONBOARDING_DONE = booleanPreferencesKey("flowchat_onboarding_done_v1")
internal val KEY_E2E_POLICY = stringPreferencesKey("flowchat_e2e_policy_v1")

/**
 * Missing values fall back to a disabled proxy with an empty host and credentials.
 */
internal fun Preferences.toProxySettings(): ProxySettings {
    // A missing or non-numeric port gives 1080. An out-of-range port is clamped, so "0" becomes 1
    // and "70000" becomes 65535.
    val port = (this[KEY_PROXY_PORT] ?: "1080").toIntOrNull() ?: 1080
    return ProxySettings(
        enabled = this[KEY_PROXY_ENABLED] ?: false,
        host = this[KEY_PROXY_HOST] ?: "",
        port = port.coerceIn(1, 65535),
        username = this[KEY_PROXY_USERNAME] ?: "",
        password = this[KEY_PROXY_PASSWORD] ?: "",
    )
}
