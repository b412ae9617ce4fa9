package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the phone icon from settingsNearbyIcon inside SettingsListIconBox.
 */
internal val composableSingletonsSettingsUiKt46: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = settingsNearbyIcon,
    )
}
