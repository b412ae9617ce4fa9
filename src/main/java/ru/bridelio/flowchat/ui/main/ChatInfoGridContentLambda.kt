package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridScope
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatSharedMediaEntry

class ChatInfoGridContentLambda(
    @JvmField
    val items: List<ChatSharedMediaEntry>,
    @JvmField
    val expanded: Boolean,
    @JvmField
    val header: Function2<ChatFileAttachment, String, Unit>,
    @JvmField
    val files: List<String>,
    @JvmField
    val itemContent: Function3<List<String>, Int, String, Unit>,
    @JvmField
    val title: String,
    @JvmField
    val enabled: Boolean,
    @JvmField
    val onAction: Function0<Unit>,
) : Function1<Any?, Any?> {
    /**
     * p1 must be the LazyGridScope the grid hands in; any other type throws ClassCastException.
     * Captured values stay fixed, so changed inputs need a new instance.
     */
    override fun invoke(p1: Any?): Any? = chatInfoGridContent(
        items,
        expanded,
        header,
        files,
        itemContent,
        title,
        enabled,
        onAction,
        p1 as LazyGridScope,
    )
}
