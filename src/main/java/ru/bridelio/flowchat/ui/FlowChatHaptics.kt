/*
 * Plays three kinds of haptic feedback on a View and ignores null views. light and reject use
 * CONFIRM and REJECT on API 30 and newer, falling back to KEYBOARD_TAP and LONG_PRESS on older
 * releases, while longPress uses LONG_PRESS on every release.
 */
package ru.bridelio.flowchat.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

object FlowChatHaptics {
    fun light(view: View?) {
        if (view == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    fun reject(view: View?) {
        if (view == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    fun longPress(view: View?) {
        view?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
}
