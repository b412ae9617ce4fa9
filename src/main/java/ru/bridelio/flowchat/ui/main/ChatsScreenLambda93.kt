/*
 * Wraps a Modifier, list data, a selection set, callbacks, width, height and padding into a call
 * that takes a Composer and an Int. That call forwards everything to chatsScreenLayout93.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Композируемая лямбда экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda93(
    val modifier: Modifier,
    val items: List<Int>,
    val headers: List<Int>,
    val footers: List<Int>,
    val sections: List<Int>,
    val isEmpty: Boolean,
    val selectedIds: Set<*>,
    val onAction1: (String) -> (Int),
    val onAction2: (String) -> (Int),
    val onAction3: (Int) -> (Int),
    val onAction4: (Int) -> (Int),
    val onAction5: (Int) -> (Int),
    val width: Int,
    val height: Int,
    val padding: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // Here isEmpty comes after sections, while ChatsScreenLambda92 places it right after
        // items. Copying an argument list between the two would put isEmpty in the wrong slot.
        chatsScreenLayout93(modifier, items, headers, footers, sections, isEmpty, selectedIds, onAction1, onAction2, onAction3, onAction4, onAction5, width, height, padding, p0, p1)
    }
}
