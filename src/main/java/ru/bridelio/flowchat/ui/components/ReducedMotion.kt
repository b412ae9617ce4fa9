package ru.bridelio.flowchat.ui.components

import androidx.compose.runtime.compositionLocalOf

/** The "reduced motion" setting, provided by MainScreen; when true, decorative animations stop. */
val LocalReducedMotion = compositionLocalOf { false }
