/*
 * Holds one message with its display flags, handlers and layout integers. When called with a
 * Composer and an Int, it forwards all of them to chatsScreenRow47, with those two last.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import ru.bridelio.flowchat.data.ChatMessageUi

/** Композируемая лямбда экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda47(
    val message: ChatMessageUi,
    val isOwn: Boolean,
    val isEdited: Boolean,
    val isRead: Boolean,
    val showAvatar: Boolean,
    val showTime: Boolean,
    val onLongPress: () -> (Int),
    val content: (String, String) -> (Int),
    val onAction1: (String) -> (Int),
    val onAction2: (Int) -> (Int),
    val onAction3: (Int) -> (Int),
    val onAction4: (String) -> (Int),
    val onAction5: (String) -> (Int),
    val onAction6: (String) -> (Int),
    val onAction7: (String) -> (Int),
    val onAction8: (String) -> (Int),
    val padding: Int,
    val spacing: Int,
    val index: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // The order mirrors the constructor. onAction4 through onAction8 are all (String) -> Int,
        // and onAction2 and onAction3 are both (Int) -> Int, so swapping two of them compiles
        // unnoticed and misroutes the handler.
        chatsScreenRow47(message, isOwn, isEdited, isRead, showAvatar, showTime, onLongPress, content, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, padding, spacing, index, p0, p1)
    }
}
