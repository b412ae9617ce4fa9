/*
 * Lets a full-screen media viewer draw under the system bars and display cutout while keeping its
 * controls clear of them. EnableMediaViewerEdgeToEdge makes the host dialog or activity window
 * edge to edge. A hidden View behind the content then receives window insets, reduces them with
 * mediaViewerChromeInsets and publishes them through a composition local. The padding modifiers
 * combine that value with Compose's safeDrawing insets for the requested sides. For classic Views,
 * applyMediaControllerWindowInsets applies the same computed insets as padding on the player
 * controller.
 */
package ru.bridelio.flowchat.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Zero on all sides by default, so outside ProvideMediaViewerInsets the padding modifiers fall
 * back to safeDrawing alone.
 */
private val LocalMediaViewerChromeInsets = staticCompositionLocalOf { WindowInsets(0, 0, 0, 0) }

@Composable
fun Modifier.mediaViewerTopChromePadding(): Modifier {
    val chromeInsets = LocalMediaViewerChromeInsets.current
    // union takes the larger value per side, so chrome top 80 against safeDrawing top 63 pads 80;
    // only() drops the bottom so a top bar ignores the navigation bar.
    return windowInsetsPadding(
        chromeInsets.union(WindowInsets.safeDrawing).only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
        ),
    )
}

@Composable
fun Modifier.mediaViewerBottomChromePadding(): Modifier {
    val chromeInsets = LocalMediaViewerChromeInsets.current
    return windowInsetsPadding(
        chromeInsets.union(WindowInsets.safeDrawing).only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
        ),
    )
}

@Composable
fun Modifier.mediaViewerChromePadding(): Modifier {
    val chromeInsets = LocalMediaViewerChromeInsets.current
    return windowInsetsPadding(chromeInsets.union(WindowInsets.safeDrawing))
}

@Composable
fun ProvideMediaViewerInsets(content: @Composable () -> Unit) {
    EnableMediaViewerEdgeToEdge()
    // Holds the latest insets from the listener; writing it recomposes the provider below with the
    // new value.
    val chromeInsets = remember { mutableStateOf(WindowInsets(0, 0, 0, 0)) }
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // A non-clickable, non-focusable view that fills the box and serves only to receive window
        // inset dispatches on the View side.
        AndroidView(
            factory = { context ->
                View(context).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    isClickable = false
                    isFocusable = false

                    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                        val mediaViewerInsets = mediaViewerChromeInsets(insets)
                        chromeInsets.value = WindowInsets(
                            left = mediaViewerInsets.left,
                            top = mediaViewerInsets.top,
                            right = mediaViewerInsets.right,
                            bottom = mediaViewerInsets.bottom,
                        )
                        // Returning the insets unconsumed leaves them available to other views and
                        // to Compose's own insets.
                        insets
                    }
                    requestApplyInsetsWhenAttached()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        CompositionLocalProvider(LocalMediaViewerChromeInsets provides chromeInsets.value) {
            content()
        }
    }
}

@Composable
fun EnableMediaViewerEdgeToEdge() {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the window settings are reapplied
    // each time; setting them again has the same result.
    SideEffect {
        // Inside a Compose dialog the parent exposes the dialog's own window, which is the one to
        // configure instead of the activity's.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // With neither a dialog window nor an activity found, nothing is changed.
        val window = dialogWindow ?: view.context.findActivity()?.window ?: return@SideEffect
        configureMediaViewerWindow(window, isDialog = dialogWindow != null)
        // Requests an immediate pass for an already attached view, and also queues one for attach
        // in case the view is not attached yet.
        ViewCompat.requestApplyInsets(view)
        view.requestApplyInsetsWhenAttached()
    }
}

fun View.applyMediaControllerWindowInsets() {
    (this as? ViewGroup)?.apply {
        // Turning clipping off lets children draw into the padded area rather than being cut at
        // the padding edge.
        clipToPadding = false
        clipChildren = false
    }

    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val mediaViewerInsets = mediaViewerChromeInsets(insets)
        // Falls back to padding the view itself when it has no media3 controller child.
        val controller = view.findViewById<View>(androidx.media3.ui.R.id.exo_controller) ?: view
        controller.setPadding(
            mediaViewerInsets.left,
            mediaViewerInsets.top,
            mediaViewerInsets.right,
            mediaViewerInsets.bottom,
        )
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Walks the ContextWrapper chain through baseContext until an Activity appears; any other
 * non-wrapper context gives null.
 */
fun Context.findActivity(): Activity? {
    var context = this
    while (context !is Activity) {
        if (context !is ContextWrapper) return null
        context = context.baseContext
    }
    return context
}

fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Removes itself first so the request fires once, not on every later reattach.
                    v.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            },
        )
    }
}

@Suppress("DEPRECATION")
private fun configureMediaViewerWindow(window: Window, isDialog: Boolean) {
    // Content is laid out behind the bars, which are painted transparent; the translucent and
    // no-limits flags are cleared so the window still reports bar insets.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    )
    // Stretches a dialog window to full screen so the viewer fills the display.
    if (isDialog) {
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
    }
    // The short-edges cutout mode is only available from API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/**
 * Takes the larger of the visible and visibility-ignoring values per side, so chrome does not jump
 * when bars hide: with the status bar hidden, top 0, status bar 63 and cutout 80 give top 80.
 */
fun mediaViewerChromeInsets(insets: WindowInsetsCompat): Insets {
    val barAndCutout = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    val statusBar = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())
    val navBar = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
    val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

    return Insets.of(
        maxOf(barAndCutout.left, navBar.left, cutout.left),
        maxOf(barAndCutout.top, statusBar.top, cutout.top),
        maxOf(barAndCutout.right, navBar.right, cutout.right),
        maxOf(barAndCutout.bottom, navBar.bottom, cutout.bottom),
    )
}
