package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridScope
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatSharedMediaEntry

class ChatInfoGridContentLambda(
    @JvmField
    val entries: List<ChatSharedMediaEntry>,
    @JvmField
    val hasMoreOlder: Boolean,
    @JvmField
    val onVideoClick: Function2<ChatFileAttachment, String, Unit>,
    @JvmField
    val photoUrls: List<String>,
    @JvmField
    val onPhotoClick: Function3<List<String>, Int, String, Unit>,
    @JvmField
    val chatHash: String,
    @JvmField
    val loadingOlder: Boolean,
    @JvmField
    val onLoadOlder: Function0<Unit>,
) : Function1<Any?, Any?> {
    /**
     * gridScope must be the LazyGridScope the grid hands in; any other type throws ClassCastException.
     * Captured values stay fixed, so changed inputs need a new instance.
     */
    override fun invoke(gridScope: Any?): Any? = chatInfoGridContent(
        entries,
        hasMoreOlder,
        onVideoClick,
        photoUrls,
        onPhotoClick,
        chatHash,
        loadingOlder,
        onLoadOlder,
        gridScope as LazyGridScope,
    )
}
