/*
 * Keeps the app's user settings in one Preferences DataStore, with one typed key for each setting.
 * Each setting is read through a Flow that maps the store's data and puts in a default while its
 * key is absent, so collectors get the current value and then every later commit. Writes go
 * through suspend setters, and each setter runs one edit transaction. Many setters pass the
 * mutable preferences to helper functions that write the keys. Proxy values are decoded by
 * toProxySettings, which serves both the proxySettings flow and the one-shot
 * readProxySettingsOnce.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * The delegate is declared once at top level, so every caller shares a single store for this file
 * name, as DataStore requires only one active instance per file.
 */
internal val Context.appPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_app_prefs")

/**
 * Keys are matched by their name string. Renaming one leaves any value already stored under the
 * old name unread, and the reader's default comes back.
 */
internal val KEY_TOOLBAR_LABELS = booleanPreferencesKey("flowchat_toolbar_labels")
internal val KEY_THEME = stringPreferencesKey("flowchat_theme")
internal val KEY_LANGUAGE = stringPreferencesKey("flowchat_lang")
internal val KEY_CHAT_THEME = stringPreferencesKey("flowchat_chat_theme_preset")
internal val KEY_CHAT_STARS = booleanPreferencesKey("flowchat_chat_stars_enabled")
internal val KEY_DEFAULT_CHAT_WALLPAPER = stringPreferencesKey("flowchat_default_chat_wallpaper_v1")
internal val KEY_FEED_WALLPAPER = booleanPreferencesKey("flowchat_feed_wallpaper_v1")
internal val KEY_BLE_EXPERIMENTAL = booleanPreferencesKey("flowchat_ble_experimental_v1")
internal val KEY_BLE_SCAN = booleanPreferencesKey("flowchat_ble_scan_v1")
internal val KEY_BLE_ADVERTISE = booleanPreferencesKey("flowchat_ble_advertise_v1")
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
 * The port is stored as text, not as an int, and is parsed and range-checked only on read in
 * toProxySettings.
 */
internal val KEY_PROXY_PORT = stringPreferencesKey("flowchat_proxy_port")
internal val KEY_PROXY_USERNAME = stringPreferencesKey("flowchat_proxy_username")
internal val KEY_PROXY_PASSWORD = stringPreferencesKey("flowchat_proxy_password")
internal val KEY_REDUCED_MOTION = booleanPreferencesKey("flowchat_reduced_motion_v1")
internal val KEY_ONBOARDING_DONE = booleanPreferencesKey("flowchat_onboarding_done_v1")
internal val KEY_E2E_POLICY = stringPreferencesKey("flowchat_e2e_policy_v1")

/** Read while no double-tap emoji is stored; the same heart setDoubleTapReactionEmoji falls back to. */
internal const val DEFAULT_DOUBLE_TAP_REACTION_EMOJI = "\u2764\ufe0f"

/** Read while no text scale is stored: messages at their normal size. */
internal const val DEFAULT_CHAT_MESSAGE_TEXT_SCALE = 1f

/** The check-mark premium badge, the style the server and the settings screen start from. */
internal const val CHAT_PREMIUM_BADGE_STYLE_PREMIUM = "check"

/**
 * Builds a ProxySettings from one snapshot, with absent fields read as false or as empty strings.
 * The port has two fallbacks: a missing key reads as the text 1080, and text that is not an
 * integer, such as "abc", becomes ProxySettings.DEFAULT_PORT. The result is then clamped to
 * 1..65535, so a stored "0" reads as 1 and "70000" reads as 65535.
 */
internal fun Preferences.toProxySettings(): ProxySettings {
    val port = (this[KEY_PROXY_PORT] ?: "1080").toIntOrNull() ?: ProxySettings.DEFAULT_PORT
    return ProxySettings(
        enabled = this[KEY_PROXY_ENABLED] ?: false,
        host = this[KEY_PROXY_HOST] ?: "",
        port = port.coerceIn(1, 65535),
        username = this[KEY_PROXY_USERNAME] ?: "",
        password = this[KEY_PROXY_PASSWORD] ?: "",
    )
}

/**
 * Holds no state beyond the Context, so any number of instances read and write the same stored
 * values. Every flow below is cold and maps the whole store. DataStore re-emits data after any
 * commit, even one that touched another key, so collectors may receive the same value again.
 */
class AppPreferences(private val context: Context) {
    /**
     * The default is true, so labels show until false is written.
     */
    val toolbarLabelsVisible = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_TOOLBAR_LABELS] ?: true
    }

    /**
     * A missing or unrecognised value reads as LIGHT. The strings must match the ones written by
     * setThemeMode.
     */
    val themeMode = context.appPrefsDataStore.data.map { prefs ->
        AppThemeMode.fromStorage(prefs[KEY_THEME])
    }

    /**
     * A missing or unknown tag reads as RU.
     */
    val language = context.appPrefsDataStore.data.map { prefs ->
        AppLanguage.fromTag(prefs[KEY_LANGUAGE])
    }

    /**
     * A missing or unrecognised preset reads as Classic. The strings must match the ones written by
     * setChatThemePreset.
     */
    val chatThemePreset = context.appPrefsDataStore.data.map { prefs ->
        ChatThemePreset.fromStorage(prefs[KEY_CHAT_THEME])
    }

    val chatStarsEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CHAT_STARS] ?: true
    }

    /**
     * An empty string stands for no stored wallpaper. This flow neither parses nor validates the
     * URL.
     */
    val defaultChatWallpaperUrl = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DEFAULT_CHAT_WALLPAPER] ?: ""
    }

    val feedWallpaperEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_FEED_WALLPAPER] ?: true
    }

    /**
     * The default is true, matching what getBleExperimentalEnabled returns on a fresh install.
     */
    val bleExperimentalEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_BLE_EXPERIMENTAL] ?: true
    }

    /**
     * Emits the stored text unchanged. setNearbyDisplayName trims the name and cuts it to 32
     * characters before storing, so values written by that setter are already in that form.
     */
    val nearbyDisplayName = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NEARBY_DISPLAY_NAME] ?: ""
    }

    val nearbyRelayEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NEARBY_RELAY] ?: true
    }

    /**
     * The default is false, so the profile shows until hidden is set to true.
     */
    val nearbyProfileHidden = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NEARBY_PROFILE_HIDDEN] ?: false
    }

    /** Внутренний стиль бейджа (Premium и т.п.). */
    val premiumBadgeStyle = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_PREMIUM_BADGE_STYLE] ?: CHAT_PREMIUM_BADGE_STYLE_PREMIUM
    }

    /** Пользовательский символ бейджа. */
    val premiumBadgeEmoji = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_PREMIUM_BADGE_EMOJI] ?: ""
    }

    /**
     * Message and call notifications each default to true and are switched independently.
     */
    val notifyMessages = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOTIFY_MESSAGES] ?: true
    }

    val notifyCalls = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOTIFY_CALLS] ?: true
    }

    val callRingtoneEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CALL_RINGTONE] ?: true
    }

    val doubleTapReactionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DOUBLE_TAP_REACTION] ?: true
    }

    /**
     * Emits the stored string as it is. The heart default applies only while the key is absent,
     * not when an empty string is stored.
     */
    val doubleTapReactionEmoji = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DOUBLE_TAP_EMOJI] ?: DEFAULT_DOUBLE_TAP_REACTION_EMOJI
    }

    /**
     * Stored text that is not a number, such as "big", falls back to 1 instead of failing the
     * flow. No clamping happens here, so range limits depend on what setChatMessageTextScale
     * writes.
     */
    val chatMessageTextScale = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_MESSAGE_TEXT_SCALE]?.toFloatOrNull() ?: DEFAULT_CHAT_MESSAGE_TEXT_SCALE
    }

    val noiseSuppressionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOISE_SUPPRESSION] ?: true
    }

    val chatCompactAlign = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CHAT_COMPACT_ALIGN] ?: false
    }

    /**
     * Decodes all five proxy fields together from the same snapshot, so the host and port always
     * come from one commit.
     */
    val proxySettings = context.appPrefsDataStore.data.map { prefs ->
        prefs.toProxySettings()
    }

    val reducedMotionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_REDUCED_MOTION] ?: false
    }

    /**
     * Stays false until true is written, so a fresh install or cleared app data reads as
     * onboarding not done.
     */
    val onboardingCompleted = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_ONBOARDING_DONE] ?: false
    }

    /**
     * A missing or unrecognised value falls back to Automatic. The stored string is the enum name
     * written by setE2ePolicy, or a saved choice reads back as Automatic.
     */
    val e2ePolicy = context.appPrefsDataStore.data.map { prefs ->
        E2ePolicy.entries.firstOrNull { it.name == prefs[KEY_E2E_POLICY] } ?: E2ePolicy.Automatic
    }

    /**
     * Each setter suspends until DataStore has persisted its edit. If the write fails, edit throws
     * and the stored value stays as it was. The flows above receive the new value only after the
     * commit.
     */
    suspend fun setToolbarLabelsVisible(visible: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_TOOLBAR_LABELS] = visible
        }
    }

    suspend fun setThemeMode(mode: AppThemeMode) {
        context.appPrefsDataStore.edit { prefs ->
            applyThemeMode(prefs, mode)
        }
    }

    suspend fun setLanguage(language: AppLanguage) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setLanguage(language)
        }
    }

    suspend fun setChatThemePreset(preset: ChatThemePreset) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setChatThemePreset(preset)
        }
    }

    suspend fun setChatStarsEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setChatStarsEnabled(enabled)
        }
    }

    suspend fun setDefaultChatWallpaperUrl(url: String) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setDefaultChatWallpaperUrl(url)
        }
    }

    suspend fun setFeedWallpaperEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setFeedWallpaperEnabled(enabled)
        }
    }

    suspend fun setBleExperimentalEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { it[KEY_BLE_EXPERIMENTAL] = enabled }
    }

    /** The stored BLE switch, read once; true until false is written, like bleExperimentalEnabled. */
    suspend fun getBleExperimentalEnabled(): Boolean = bleExperimentalEnabled.first()

    /** Flag of the nearby settings scan switch. */
    suspend fun setBleScanEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { it[KEY_BLE_SCAN] = enabled }
    }

    /** Flag of the nearby settings advertise switch. */
    suspend fun setBleAdvertiseEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { it[KEY_BLE_ADVERTISE] = enabled }
    }

    suspend fun setNearbyDisplayName(name: String) {
        // Trimming happens before the length cut, so "  abc  " is stored as "abc", a 40-character
        // name keeps its first 32 characters, and a name made only of spaces is stored as an empty
        // string.
        val clean = name.trim().take(32)
        context.appPrefsDataStore.edit { prefs ->
            applyNearbyDisplayName(prefs, clean)
        }
    }

    suspend fun setNearbyRelayEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            applyNearbyRelayEnabled(prefs, enabled)
        }
    }

    suspend fun setNearbyProfileHidden(hidden: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            applyNearbyProfileHidden(prefs, hidden)
        }
    }

    /**
     * With the default emoji argument, a call that gives only a style still passes an empty emoji
     * to applyPremiumBadge. Style and emoji go in the same edit, so premiumBadgeStyle and
     * premiumBadgeEmoji are updated from one commit.
     */
    suspend fun setPremiumBadge(style: String, emoji: String = "") {
        context.appPrefsDataStore.edit { prefs ->
            applyPremiumBadge(prefs, style, emoji)
        }
    }

    suspend fun setNotifyMessages(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            applyNotifyMessages(prefs, enabled)
        }
    }

    suspend fun setNotifyCalls(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            applyNotifyCalls(prefs, enabled)
        }
    }

    suspend fun setCallRingtoneEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setCallRingtoneEnabled(enabled)
        }
    }

    suspend fun setDoubleTapReactionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setDoubleTapReactionEnabled(enabled)
        }
    }

    /**
     * No default is applied on write. The heart shown by doubleTapReactionEmoji is only what is
     * read while the key is absent.
     */
    suspend fun setDoubleTapReactionEmoji(emoji: String) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setDoubleTapReactionEmoji(emoji)
        }
    }

    /**
     * The scale is clamped to 0.75..1.45 and stored as text.
     */
    suspend fun setChatMessageTextScale(scale: Float) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setChatMessageTextScale(scale)
        }
    }

    suspend fun setNoiseSuppressionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            applyNoiseSuppressionEnabled(prefs, enabled)
        }
    }

    suspend fun setChatCompactAlign(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs.setChatCompactAlign(enabled)
        }
    }

    /**
     * Takes the first snapshot of the store and stops collecting. It suits callers that need the
     * proxy values once rather than following later changes.
     */
    suspend fun readProxySettingsOnce(): ProxySettings = context.appPrefsDataStore.data.first().toProxySettings()

    suspend fun setProxySettings(settings: ProxySettings) {
        // All proxy fields are written in one edit transaction, so readers of proxySettings never
        // see a new switch paired with an old host or port.
        context.appPrefsDataStore.edit { prefs ->
            applyProxySettings(prefs, settings)
        }
    }

    suspend fun setReducedMotionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { applyReducedMotionEnabled(it, enabled) }
    }

    suspend fun setOnboardingCompleted(done: Boolean) {
        context.appPrefsDataStore.edit { applyOnboardingCompleted(it, done) }
    }

    suspend fun setE2ePolicy(policy: E2ePolicy) {
    context.appPrefsDataStore.edit { prefs ->
        prefs.setE2ePolicy(policy)
    }
}
}
