package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * Wraps the app's preferences DataStore. Every flow below falls back to a default while its key is
 * absent. No setter here removes a key, so after the first write the stored value always wins.
 */
class AppPreferences(private val context: Context) {
    val toolbarLabelsVisible = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_TOOLBAR_LABELS] ?: true
    }

    /**
     * A missing or unrecognised value reads as Dark. The strings must match the ones written by
     * setThemeMode.
     */
    val themeMode = context.appPrefsDataStore.data.map { prefs ->
        when (prefs[KEY_THEME_MODE]) {
            "system" -> AppThemeMode.System
            "amoled" -> AppThemeMode.Amoled
            "dark", null -> AppThemeMode.Dark
            else -> AppThemeMode.Dark
        }
    }

    /**
     * "system" has no branch of its own and reaches System through else, the same way a missing or
     * unknown value does.
     */
    val language = context.appPrefsDataStore.data.map { prefs ->
        when (prefs[KEY_LANGUAGE]) {
            "ru" -> AppLanguage.Russian
            "en" -> AppLanguage.English
            else -> AppLanguage.System
        }
    }

    /**
     * A missing or unrecognised preset reads as Neon. The strings must match the ones written by
     * setChatThemePreset.
     */
    val chatThemePreset = context.appPrefsDataStore.data.map { prefs ->
        when (prefs[KEY_CHAT_THEME_PRESET]) {
            "sunset" -> ChatThemePreset.Sunset
            "aurora" -> ChatThemePreset.Aurora
            "desert" -> ChatThemePreset.Desert
            "cosmic" -> ChatThemePreset.Cosmic
            "norse" -> ChatThemePreset.Norse
            "azure" -> ChatThemePreset.Azure
            "matrix" -> ChatThemePreset.Matrix
            "neon",
            null -> ChatThemePreset.Neon
            else -> ChatThemePreset.Neon
        }
    }

    val chatStarsEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CHAT_STARS_ENABLED] ?: true
    }

    /**
     * An empty string stands for no default wallpaper set.
     */
    val defaultChatWallpaperUrl = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DEFAULT_CHAT_WALLPAPER_URL] ?: ""
    }

    val feedWallpaperEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_FEED_WALLPAPER_ENABLED] ?: true
    }

    val bleExperimentalEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_BLE_EXPERIMENTAL] ?: true
    }

    /**
     * An empty string stands for no name set. setNearbyDisplayName also stores "" for a blank or
     * whitespace-only input.
     */
    val nearbyDisplayName = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NEARBY_DISPLAY_NAME] ?: ""
    }

    val nearbyRelayEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NEARBY_RELAY_ENABLED] ?: true
    }

    /**
     * Unlike the other nearby flags, this one defaults to false.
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

    val notifyMessages = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOTIFY_MESSAGES] ?: true
    }

    val notifyCalls = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOTIFY_CALLS] ?: true
    }

    val callRingtoneEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CALL_RINGTONE_ENABLED] ?: true
    }

    val doubleTapReactionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DOUBLE_TAP_REACTION_ENABLED] ?: true
    }

    val doubleTapReactionEmoji = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_DOUBLE_TAP_REACTION_EMOJI] ?: DEFAULT_DOUBLE_TAP_REACTION_EMOJI
    }

    val chatMessageTextScale = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CHAT_MESSAGE_TEXT_SCALE] ?: DEFAULT_CHAT_MESSAGE_TEXT_SCALE
    }

    val noiseSuppressionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_NOISE_SUPPRESSION_ENABLED] ?: true
    }

    val chatCompactAlign = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_CHAT_COMPACT_ALIGN] ?: false
    }

    val proxySettings = context.appPrefsDataStore.data.map { prefs ->
        prefs.toProxySettings()
    }

    val reducedMotionEnabled = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_REDUCED_MOTION] ?: false
    }

    val onboardingCompleted = context.appPrefsDataStore.data.map { prefs ->
        prefs[KEY_ONBOARDING_COMPLETED] ?: false
    }

    /**
     * A missing or unrecognised value falls back to PreferE2e. These strings must stay identical
     * to the ones written by setE2ePolicy, or a saved choice reads back as PreferE2e.
     */
    val e2ePolicy = context.appPrefsDataStore.data.map { prefs ->
        when (prefs[KEY_E2E_POLICY]) {
            "always_ask" -> E2ePolicy.AlwaysAsk
            "prefer_e2e" -> E2ePolicy.PreferE2e
            "unencrypted_ok" -> E2ePolicy.UnencryptedOk
            else -> E2ePolicy.PreferE2e
        }
    }

    suspend fun setToolbarLabelsVisible(visible: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_TOOLBAR_LABELS] = visible
        }
    }

    suspend fun setThemeMode(mode: AppThemeMode) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_THEME_MODE] = when (mode) {
                AppThemeMode.System -> "system"
                AppThemeMode.Dark -> "dark"
                AppThemeMode.Amoled -> "amoled"
            }
        }
    }

    suspend fun setLanguage(language: AppLanguage) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_LANGUAGE] = when (language) {
                AppLanguage.System -> "system"
                AppLanguage.Russian -> "ru"
                AppLanguage.English -> "en"
            }
        }
    }

    suspend fun setChatThemePreset(preset: ChatThemePreset) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_CHAT_THEME_PRESET] = when (preset) {
                ChatThemePreset.Neon -> "neon"
                ChatThemePreset.Sunset -> "sunset"
                ChatThemePreset.Aurora -> "aurora"
                ChatThemePreset.Desert -> "desert"
                ChatThemePreset.Cosmic -> "cosmic"
                ChatThemePreset.Norse -> "norse"
                ChatThemePreset.Azure -> "azure"
                ChatThemePreset.Matrix -> "matrix"
            }
        }
    }

    suspend fun setChatStarsEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_CHAT_STARS_ENABLED] = enabled
        }
    }

    suspend fun setDefaultChatWallpaperUrl(url: String) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_DEFAULT_CHAT_WALLPAPER_URL] = url
        }
    }

    suspend fun setFeedWallpaperEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_FEED_WALLPAPER_ENABLED] = enabled
        }
    }

    suspend fun setBleExperimentalEnabled(enabled: Boolean) {
        // The read default for this key is true, so the feature counts as enabled until false is
        // written.
        context.appPrefsDataStore.edit { it[KEY_BLE_EXPERIMENTAL] = enabled }
    }

    suspend fun setNearbyDisplayName(name: String) {
        // Trims first, then keeps at most 32 characters, so "  Alice  " is stored as "Alice" and a
        // 40-character name keeps only its first 32.
        val clean = name.trim().take(32)
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NEARBY_DISPLAY_NAME] = clean
        }
    }

    suspend fun setNearbyRelayEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NEARBY_RELAY_ENABLED] = enabled
        }
    }

    suspend fun setNearbyProfileHidden(hidden: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NEARBY_PROFILE_HIDDEN] = hidden
        }
    }

    /**
     * Style and emoji are written in the same edit. Calling with only a style therefore overwrites
     * any custom emoji with "".
     */
    suspend fun setPremiumBadge(style: String, emoji: String = "") {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_PREMIUM_BADGE_STYLE] = style
            prefs[KEY_PREMIUM_BADGE_EMOJI] = emoji
        }
    }

    suspend fun setNotifyMessages(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NOTIFY_MESSAGES] = enabled
        }
    }

    suspend fun setNotifyCalls(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NOTIFY_CALLS] = enabled
        }
    }

    suspend fun setCallRingtoneEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_CALL_RINGTONE_ENABLED] = enabled
        }
    }

    suspend fun setDoubleTapReactionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_DOUBLE_TAP_REACTION_ENABLED] = enabled
        }
    }

    suspend fun setDoubleTapReactionEmoji(emoji: String) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_DOUBLE_TAP_REACTION_EMOJI] = emoji
        }
    }

    /**
     * The scale is stored as given, with no range check.
     */
    suspend fun setChatMessageTextScale(scale: Float) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_CHAT_MESSAGE_TEXT_SCALE] = scale
        }
    }

    suspend fun setNoiseSuppressionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_NOISE_SUPPRESSION_ENABLED] = enabled
        }
    }

    suspend fun setChatCompactAlign(enabled: Boolean) {
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_CHAT_COMPACT_ALIGN] = enabled
        }
    }

    /**
     * Returns one snapshot. first() suspends until the store has been read once and does not
     * follow later changes, unlike proxySettings.
     */
    suspend fun readProxySettingsOnce(): ProxySettings = context.appPrefsDataStore.data.first().toProxySettings()

    suspend fun setProxySettings(settings: ProxySettings) {
        // All proxy fields are written in one edit transaction, so readers of proxySettings never
        // see a new mode paired with an old host or port.
        context.appPrefsDataStore.edit { prefs ->
            prefs[KEY_PROXY_MODE] = when (settings.mode) {
                ProxyMode.Off -> "off"
                ProxyMode.Server -> "server"
                ProxyMode.Pac -> "pac"
                ProxyMode.Tor -> "tor"
            }
            prefs[KEY_PROXY_HOST] = settings.host.trim()
            prefs[KEY_PROXY_PORT] = settings.port.trim()
            prefs[KEY_PROXY_USERNAME] = settings.username.trim()
            // The password is stored verbatim and is the only text field here that is not trimmed,
            // so leading and trailing spaces are kept.
            prefs[KEY_PROXY_PASSWORD] = settings.password
            prefs[KEY_PROXY_PAC_URL] = settings.pacUrl.trim()
            prefs[KEY_PROXY_NO_AUTH] = settings.noAuthMode
            prefs[KEY_PROXY_SOCKS_REMOTE_DNS] = settings.socksRemoteDns
            prefs[KEY_PROXY_USE_STUN] = settings.useStun
            prefs[KEY_PROXY_ADVANCED_KEY] = settings.advancedKey.trim()
        }
    }

    suspend fun setReducedMotionEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { it[KEY_REDUCED_MOTION] = enabled }
    }

    suspend fun setOnboardingCompleted(done: Boolean) {
        context.appPrefsDataStore.edit { it[KEY_ONBOARDING_COMPLETED] = done }
    }

    suspend fun setE2ePolicy(policy: E2ePolicy) {
    context.appPrefsDataStore.edit { prefs ->
        prefs[KEY_E2E_POLICY] = when (policy) {
            E2ePolicy.PreferE2e -> "prefer_e2e"
            E2ePolicy.AlwaysAsk -> "always_ask"
            E2ePolicy.UnencryptedOk -> "unencrypted_ok"
        }
    }
}
}
