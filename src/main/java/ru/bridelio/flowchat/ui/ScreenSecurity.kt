package ru.bridelio.flowchat.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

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

/*
 * Ties the screen-secure flag to this composable's lifetime: setSecure(true) runs only while
 * secure is set, and setSecure(false) always runs on disposal.
 */
@Composable
fun SecureScreenEffect(secure: Boolean) {
    // The view's context is the activity; LocalContext may be a localized configuration context.
    val context = LocalView.current.context
    // Keyed on secure, so toggling it disposes the previous effect (clearing the flag) before
    // running again.
    DisposableEffect(secure) {
        val activity = context as? Activity
        if (secure) ScreenSecurity.setSecure(activity, true)
        onDispose {
            ScreenSecurity.setSecure(activity, false)
        }
    }
}
