/*
 * Carries six Boolean state flags, eight callbacks and three layout integers. On invocation it
 * passes them in declared order, followed by the Composer and the Int, to chatsScreenRow83.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer

/** Композируемая лямбда экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda83(
    val isExpanded: Boolean,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val isChecked: Boolean,
    val isVisible: Boolean,
    val isFocused: Boolean,
    val onClick: () -> (Int),
    val onLongClick: () -> (Int),
    val onAction: (String) -> (Int),
    val onAction1: () -> (Int),
    val onAction2: () -> (Int),
    val onAction3: () -> (Int),
    val onAction4: () -> (Int),
    val onAction5: () -> (Int),
    val padding: Int,
    val spacing: Int,
    val index: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // The six flags sit side by side, as do the five () -> Int actions, so their position here
        // is the only thing tying each one to its parameter.
        chatsScreenRow83(isExpanded, isSelected, isEnabled, isChecked, isVisible, isFocused, onClick, onLongClick, onAction, onAction1, onAction2, onAction3, onAction4, onAction5, padding, spacing, index, p0, p1)
    }
}
