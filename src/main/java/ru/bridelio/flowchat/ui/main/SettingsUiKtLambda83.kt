/*
 * Captures the texts, onBack and thirteen numbered action callbacks, and when called with a
 * Composer and an Int passes them all to extrasScreenRestart.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer

/**
 * The Int values changed, changed1 and changed2 are stored as given and passed on unchanged, after
 * the callbacks and before the Composer.
 */
class SettingsUiKtLambda83(
    private val title: String,
    private val onBack: Function0<Unit>,
    private val subtitle: String,
    private val footer: String,
    private val onAction1: Function0<Unit>,
    private val onAction2: Function0<Unit>,
    private val onAction3: Function0<Unit>,
    private val onAction4: Function0<Unit>,
    private val onAction5: Function0<Unit>,
    private val onAction6: Function0<Unit>,
    private val onAction7: Function0<Unit>,
    private val onAction8: Function0<Unit>,
    private val onAction9: Function0<Unit>,
    private val onAction10: Function0<Unit>,
    private val onAction11: Function0<Unit>,
    private val onAction12: Function0<Unit>,
    private val onAction13: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Any?, Any?, Unit> {
    override operator fun invoke(p1: Any?, p2: Any?) {
        // onAction1 through onAction13 share one type and go by position, so reordering them would
        // still compile but move actions to other slots; the casts throw on other argument types.
        extrasScreenRestart(
            title,
            onBack,
            subtitle,
            footer,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            onAction12,
            onAction13,
            changed,
            changed1,
            changed2,
            p1 as Composer,
            p2 as Int
        )
    }
}
