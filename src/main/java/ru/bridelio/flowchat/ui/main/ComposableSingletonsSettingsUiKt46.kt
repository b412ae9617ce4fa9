package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the phone icon from composableSingletonsSettingsUiKt44 inside SettingsListIconBox.
 */
internal val composableSingletonsSettingsUiKt46: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = composableSingletonsSettingsUiKt44,
    )
}
