/*
 * Turns on edge-to-edge mode with transparent status and navigation bars, and picks dark or light
 * bar styles from the palette for the current theme mode.
 */
package ru.bridelio.flowchat

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.State
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.FlowChatPalettes

fun applyEdgeToEdge(
    activity: MainActivity,
    themeMode: State<AppThemeMode>
) {
    // The theme is read once per call, so a later theme change needs another call to restyle the
    // bars.
    val palette = FlowChatPalettes.forMode(themeMode.value)
    activity.enableEdgeToEdge(
        statusBarStyle = if (palette.isDark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        },
        navigationBarStyle = if (palette.isDark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
    )
}
