package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Wraps settingsPrivacyIcon in SettingsListIconBox and passes no other
 * arguments.
 */
private object SettingsListIconBoxLambda5 {
    @Composable
    operator fun invoke() {
        SettingsListIconBox(content = settingsPrivacyIcon)
    }
}
