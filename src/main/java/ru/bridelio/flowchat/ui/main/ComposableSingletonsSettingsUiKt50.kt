package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the storage icon from composableSingletonsSettingsUiKt49 inside SettingsListIconBox.
 */
internal val composableSingletonsSettingsUiKt50: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = composableSingletonsSettingsUiKt49,
    )
}
