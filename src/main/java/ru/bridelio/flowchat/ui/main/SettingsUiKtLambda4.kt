/*
 * Packages the full settings screen input into one object that can be called later with a Composer
 * and an Int. That input is the current route, language, theme, repository handles, snackbar host,
 * a run of flags with their change callbacks, proxy settings and three no-argument actions. Each
 * call forwards all captured values, then those two arguments, to settingsContentRestart, so the
 * object reruns that function with the same inputs.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionsRepository
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * None of the fields is a MutableState, so an existing instance keeps the values it was built
 * with, and a changed route, language or proxy setting needs a new instance. The seven Int values
 * from changed through changed6 are passed along untouched.
 */
class SettingsUiKtLambda4(
    private val route: SettingsRoute,
    private val onBack: Function1<ProxySettings?, Unit>,
    private val language: AppLanguage,
    private val onLanguageChange: Function1<Any?, Unit>,
    private val enabled: Boolean,
    private val onEnabledChange: Function1<Boolean?, Unit>,
    private val mode: AppThemeMode,
    private val onModeChange: Function1<AppThemeMode?, Unit>,
    private val preset: ChatThemePreset,
    private val onPresetChange: Function1<String?, Unit>,
    private val securityRepository: SecurityRepository,
    private val yandexOAuthRepository: YandexOAuthRepository,
    private val sessionsRepository: SessionsRepository,
    private val privacyRepository: PrivacyRepository,
    private val snackbarHostState: SnackbarHostState,
    private val flag1: Boolean,
    private val onFlag1Change: Function1<Boolean?, Unit>,
    private val label: String,
    private val onLabelClick: Function1<String?, Unit>,
    private val flag2: Boolean,
    private val onFlag2Change: Function1<Any?, Unit>,
    private val flag3: Boolean,
    private val onFlag3Change: Function1<Any?, Unit>,
    private val flag4: Boolean,
    private val onFlag4Change: Function1<Any?, Unit>,
    private val flag5: Boolean,
    private val onFlag5Change: Function1<Boolean?, Unit>,
    private val flag6: Boolean,
    private val onFlag6Change: Function1<Any?, Unit>,
    private val flag7: Boolean,
    private val onFlag7Change: Function1<Any?, Unit>,
    private val subtitle: String,
    private val onSubtitleClick: Function1<AppThemeMode?, Unit>,
    private val alpha: Float,
    private val onAlphaChange: Function1<Any?, Unit>,
    private val flag8: Boolean,
    private val onFlag8Change: Function1<Boolean?, Unit>,
    private val settings: ProxySettings,
    private val onSettingsChange: Function1<ProxySettings?, Unit>,
    private val onRetry: Function0<Unit>,
    private val onReset: Function0<Unit>,
    private val onClear: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val changed4: Int,
    private val changed5: Int,
    private val changed6: Int,
) : Function2<Any?, Any?, Unit> {
    // p1 and p2 are typed Any? to fit Function2 and are cast at the call. Anything other than a
    // Composer and a non-null Int throws before settingsContentRestart runs.
    override operator fun invoke(p1: Any?, p2: Any?) {
        // The call is positional, so the order here must match settingsContentRestart exactly.
        // Several neighbouring parameters share a type, such as the Boolean flags or the
        // Function1<Any?, Unit> callbacks, so swapping two of them would still compile but wire a
        // flag to the wrong callback.
        settingsContentRestart(
            route,
            onBack,
            language,
            onLanguageChange,
            enabled,
            onEnabledChange,
            mode,
            onModeChange,
            preset,
            onPresetChange,
            securityRepository,
            yandexOAuthRepository,
            sessionsRepository,
            privacyRepository,
            snackbarHostState,
            flag1,
            onFlag1Change,
            label,
            onLabelClick,
            flag2,
            onFlag2Change,
            flag3,
            onFlag3Change,
            flag4,
            onFlag4Change,
            flag5,
            onFlag5Change,
            flag6,
            onFlag6Change,
            flag7,
            onFlag7Change,
            subtitle,
            onSubtitleClick,
            alpha,
            onAlphaChange,
            flag8,
            onFlag8Change,
            settings,
            onSettingsChange,
            onRetry,
            onReset,
            onClear,
            changed,
            changed1,
            changed2,
            changed3,
            changed4,
            changed5,
            changed6,
            p1 as Composer,
            p2 as Int
        )
    }
}
