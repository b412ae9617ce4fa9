/*
 * Renders SettingsListIconBox, passing only ComposableSingletonsSettingsUi.lambda7 as its icon
 * argument.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

private object SettingsListIconBoxLambda7 {
    @Composable
    operator fun invoke() {
        SettingsListIconBox(icon = ComposableSingletonsSettingsUi.lambda7)
    }
}
