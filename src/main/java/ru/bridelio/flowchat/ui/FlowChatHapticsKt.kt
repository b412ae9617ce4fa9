/*
 * Provides views for FlowChatHaptics: composables get the hosting View, while the Context variant
 * always yields null, so haptics are skipped.
 */
package ru.bridelio.flowchat.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberHapticView(): View = LocalView.current

fun Context.appHapticView(): View? = null
