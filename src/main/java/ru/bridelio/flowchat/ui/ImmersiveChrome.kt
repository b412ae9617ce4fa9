package ru.bridelio.flowchat.ui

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
