package ru.bridelio.flowchat.ui

import android.app.Activity
import android.view.WindowManager

object ScreenSecurity {
    /**
     * A null activity is ignored; FLAG_SECURE blocks screenshots and recordings of this window.
     */
    fun setSecure(activity: Activity?, secure: Boolean) {
        val window = activity?.window ?: return
        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
