/*
 * Wraps composableSingletonsSettingsUiKt51's Storage icon in SettingsListIconBox for a settings
 * row.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

internal val composableSingletonsSettingsUiKt52: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = composableSingletonsSettingsUiKt51,
    )
}
