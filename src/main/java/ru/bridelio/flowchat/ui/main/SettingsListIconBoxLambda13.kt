/*
 * Renders SettingsListIconBox with ComposableSingletonsSettingsUi.lambda13 passed as its only
 * named argument, icon.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

private object SettingsListIconBoxLambda13 {
    @Composable
    operator fun invoke() {
        SettingsListIconBox(icon = ComposableSingletonsSettingsUi.lambda13)
    }
}
