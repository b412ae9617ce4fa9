package ru.bridelio.flowchat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Глобальное состояние immersive-режима: счётчик вложенных входов,
 * не опускающийся ниже нуля.
 */
object ImmersiveChrome {
    private val _depth = MutableStateFlow(0)
    val depth: StateFlow<Int> = _depth.asStateFlow()

    fun enter() {
        _depth.update { it + 1 }
    }

    fun exit() {
        // An extra exit stays at zero, so the next enter still gives depth 1.
        _depth.update { (it - 1).coerceAtLeast(0) }
    }
}

/**
 * Composable-обёртка для full-screen модалок / галереи / редиктора.
 *
 * При активации (`active = true`) вызывает [ImmersiveChrome.enter]. Когда compose-
 * секция уходит с экрана или `active` сброшен, вызывается [ImmersiveChrome.exit] —
 * без управления из-за пределов секции.
 *
 * Использование:
 * ```kotlin
 * AnimatedVisibility(visible = ...) {
 *     TrackImmersiveChrome()
 *     ...
 * }
 * ```
 *
 * Параметр [active] позволяет условно отключать auto-hide,
 * но класть это всё равно нужно вне `if`, чтобы `DisposableEffect` держал
 * стабильный порядок хуков.
 */
@Composable
fun TrackImmersiveChrome(active: Boolean = true) {
    // Keying on active disposes the old effect whenever the flag flips, so every enter is paired
    // with exactly one exit.
    DisposableEffect(active) {
        if (active) ImmersiveChrome.enter()
        onDispose {
            // This reads the active value captured by this run, not the current one, so only a run
            // that entered will exit.
            if (active) ImmersiveChrome.exit()
        }
    }
}

/**
 * Подписка на depth [ImmersiveChrome] — удобно, когда нужно реагировать на
 * смену состояния hide/show.
 */
@Composable
fun rememberImmersiveChromeActive(): Boolean {
    val depth by ImmersiveChrome.depth.collectAsState()
    return depth > 0
}
