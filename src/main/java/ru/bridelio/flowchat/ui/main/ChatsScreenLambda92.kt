/*
 * Serves as the content block of a lazy list. It captures lists, a selection set and callbacks,
 * and when the list builder runs it forwards them, with the LazyListScope last, to
 * chatsScreenLazyList92.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope

/** Лямбда содержимого ленивого списка экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda92(
    val items: List<Int>,
    val isEmpty: Boolean,
    val headers: List<Int>,
    val footers: List<Int>,
    val sections: List<Int>,
    val selectedIds: Set<*>,
    val onAction1: (String) -> (Int),
    val onAction2: (String) -> (Int),
    val onAction3: (Int) -> (Int),
    val onAction4: (Int) -> (Int),
    val onAction5: (Int) -> (Int),
) : (LazyListScope) -> Unit {
    override fun invoke(p0: LazyListScope) {
        // Here isEmpty is the second argument, directly after items.
        chatsScreenLazyList92(items, isEmpty, headers, footers, sections, selectedIds, onAction1, onAction2, onAction3, onAction4, onAction5, p0)
    }
}
