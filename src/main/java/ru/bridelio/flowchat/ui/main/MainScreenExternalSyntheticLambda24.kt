/*
 * Packs every value that mainScreenContent takes before the composer and the trailing flags into
 * one object of type (Composer, Int) -> Unit. Since all fields are read-only, each call forwards
 * the same captured values, and only the composer and flags come fresh from each call.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import ru.bridelio.flowchat.data.AppUpdateUiState
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.WsConnectionState

// Holds the captured arguments and re-invokes the content with them on recomposition.
class MainScreenExternalSyntheticLambda24(
    val tab: MainTab,
    val route: SettingsRoute,
    val connectionState: WsConnectionState,
    val flag1: Boolean,
    val flag2: Boolean,
    val updateState: AppUpdateUiState,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val proxySettings: ProxySettings,
    val onAction5: () -> Unit,
    val count: Int,
    val flag3: Boolean,
    val onAction6: () -> Unit,
    val flag4: Boolean,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments go in declaration order: the 25 fields, then composer and changedFlags.
        // Several neighbours share a type, such as the Boolean flags and the () -> Unit actions,
        // so swapping two of them still compiles but passes the wrong value.
        mainScreenContent(
            tab, route, connectionState, flag1, flag2, updateState, onAction1, onAction2, onAction3, onAction4,
            proxySettings, onAction5, count, flag3, onAction6, flag4, onAction7, onAction8, onAction9, onAction10,
            onAction11, changed, changed1, changed2, defaults, composer, changedFlags
        )
    }
}
