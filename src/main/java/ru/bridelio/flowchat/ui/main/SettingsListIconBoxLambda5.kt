package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Wraps composableSingletonsSettingsUiKt5 in SettingsListIconBox and passes no other
 * arguments.
 */
private object SettingsListIconBoxLambda5 {
    @Composable
    operator fun invoke() {
        SettingsListIconBox(content = composableSingletonsSettingsUiKt5)
    }
}
