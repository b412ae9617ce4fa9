package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the info icon from composableSingletonsSettingsUiKt53 inside SettingsListIconBox.
 */
internal val composableSingletonsSettingsUiKt54: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = composableSingletonsSettingsUiKt53,
    )
}
