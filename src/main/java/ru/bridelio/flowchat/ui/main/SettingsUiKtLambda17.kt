/*
 * Binds a fixed set of theme settings values and callbacks to a two-argument function that takes a
 * Composer and an Int and passes everything to themeSettingsContentRestart.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * Values are captured once at construction, so different settings need a new instance; flags and
 * mask are passed through unchanged, ahead of the Composer.
 */
class SettingsUiKtLambda17(
    private val preset: ChatThemePreset,
    private val mode: AppThemeMode,
    private val title: String,
    private val onPresetChange: Function1<Any?, Unit>,
    private val enabled: Boolean,
    private val onEnabledChange: Function1<Boolean?, Unit>,
    private val client: OkHttpClient,
    private val checked: Boolean,
    private val onCheckedChange: Function1<Boolean?, Unit>,
    private val selected: Boolean,
    private val onSelect: Function1<Boolean?, Unit>,
    private val subtitle: String,
    private val onSubtitleClick: Function1<String?, Unit>,
    private val alpha: Float,
    private val onAlphaChange: Function1<Any?, Unit>,
    private val onDismiss: Function1<Any?, Unit>,
    private val flags: Int,
    private val mask: Int,
) : Function2<Any?, Any?, Unit> {
    override operator fun invoke(p1: Any?, p2: Any?) {
        // Arguments are positional and must stay in the callee's parameter order; p1 must be a
        // Composer and p2 a non-null Int, or the casts throw.
        themeSettingsContentRestart(
            preset,
            mode,
            title,
            onPresetChange,
            enabled,
            onEnabledChange,
            client,
            checked,
            onCheckedChange,
            selected,
            onSelect,
            subtitle,
            onSubtitleClick,
            alpha,
            onAlphaChange,
            onDismiss,
            flags,
            mask,
            p1 as Composer,
            p2 as Int
        )
    }
}
