package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the info icon from settingsAboutIcon inside SettingsListIconBox.
 */
internal val settingsAboutIconBox: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = settingsAboutIcon,
    )
}
