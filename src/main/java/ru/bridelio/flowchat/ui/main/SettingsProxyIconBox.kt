package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the ethernet icon from settingsProxyIcon inside SettingsListIconBox.
 */
internal val settingsProxyIconBox: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = settingsProxyIcon,
    )
}
