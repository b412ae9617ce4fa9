/*
 * Wraps View haptics: click plays a keyboard tap, and confirm uses CONFIRM on Android R and newer.
 */
package ru.bridelio.flowchat.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

object FlowChatHaptics {
    fun click(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun confirm(view: View) {
        // CONFIRM only exists from API 30, so older versions use LONG_PRESS instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }
}
