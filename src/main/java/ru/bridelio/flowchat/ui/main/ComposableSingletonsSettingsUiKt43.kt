/*
 * Wraps the content of composableSingletonsSettingsUiKt42 in SettingsListIconBox.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

internal val composableSingletonsSettingsUiKt43: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = composableSingletonsSettingsUiKt42,
    )
}
