/*
 * Captures the shared-media category, entries, flags, client and callbacks, then calls
 * chatInfoMainContent with them plus the Composer and Int supplied when invoked. The fields are
 * public and never reassigned, so a change in any input means building a new instance.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatSharedMediaCategory
import ru.bridelio.flowchat.data.ChatSharedMediaEntry

class ChatInfoMainContentLambda(
    @JvmField
    val category: ChatSharedMediaCategory,
    @JvmField
    val items: List<ChatSharedMediaEntry>,
    @JvmField
    val isSelected: Boolean,
    @JvmField
    val isEnabled: Boolean,
    @JvmField
    val client: OkHttpClient,
    @JvmField
    val title: String,
    @JvmField
    val onSelect: Function0<Unit>,
    @JvmField
    val onDismiss: Function0<Unit>,
    @JvmField
    val headerContent: Function3<List<String>, Int, String, Unit>,
    @JvmField
    val itemsContent: Function2<ChatFileAttachment, String, Unit>,
    @JvmField
    val onItemClick: Function1<ChatFileAttachment, Unit>,
    @JvmField
    val sections: List<Any?>,
    @JvmField
    val index: Int,
    @JvmField
    val count: Int,
    @JvmField
    val total: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both arguments are cast unchecked: a non-Composer p1 or a non-Int p2 throws
     * ClassCastException before chatInfoMainContent runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = chatInfoMainContent(
        category,
        items,
        isSelected,
        isEnabled,
        client,
        title,
        onSelect,
        onDismiss,
        headerContent,
        itemsContent,
        onItemClick,
        sections,
        index,
        count,
        total,
        p1 as Composer,
        p2 as Int,
    )
}
