/*
 * Holds the inputs of chatInfoListContent and replays them each time it is invoked with a list
 * scope, giving a one-argument callable for lazy list content.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment

class ChatInfoListContentLambda(
    @JvmField
    val items: List<Any?>,
    @JvmField
    val expanded: Boolean,
    @JvmField
    val entries: List<Any?>,
    @JvmField
    val client: OkHttpClient,
    @JvmField
    val onSelect: Function1<ChatFileAttachment, Unit>,
    @JvmField
    val title: String,
    @JvmField
    val enabled: Boolean,
    @JvmField
    val onDismiss: Function0<Unit>,
) : Function1<Any?, Any?> {
    /**
     * Any argument that is not a LazyListScope throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = chatInfoListContent(
        items,
        expanded,
        entries,
        client,
        onSelect,
        title,
        enabled,
        onDismiss,
        p1 as LazyListScope,
    )
}
