package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the phone icon from settingsNearbyIcon inside SettingsListIconBox.
 */
internal val settingsNearbyIconBox: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = settingsNearbyIcon,
    )
}
