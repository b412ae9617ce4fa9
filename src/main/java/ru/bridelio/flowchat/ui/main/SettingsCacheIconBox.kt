package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Places the storage icon from settingsCacheIcon inside SettingsListIconBox.
 */
internal val settingsCacheIconBox: @Composable () -> Unit =
@Composable {
    SettingsListIconBox(
        content = settingsCacheIcon,
    )
}
