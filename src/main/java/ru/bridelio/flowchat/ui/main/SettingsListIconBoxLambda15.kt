/*
 * Renders SettingsListIconBox with ComposableSingletonsSettingsUi.lambda15 passed as its only
 * named argument, icon.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

private object SettingsListIconBoxLambda15 {
    @Composable
    operator fun invoke() {
        SettingsListIconBox(icon = ComposableSingletonsSettingsUi.lambda15)
    }
}
