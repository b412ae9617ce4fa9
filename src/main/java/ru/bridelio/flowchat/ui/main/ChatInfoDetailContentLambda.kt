/*
 * Packages every input of chatInfoDetailContent into one object callable with two untyped
 * arguments, so a caller that only holds a Function2 can render the detail content. Each captured
 * value is fixed at construction, so changed inputs need a new instance.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedRepository

class ChatInfoDetailContentLambda(
    @JvmField
    val chat: ChatListItemUi,
    @JvmField
    val items: List<Any?>,
    @JvmField
    val isOwner: Boolean,
    @JvmField
    val isChannel: Boolean,
    @JvmField
    val repository: FeedRepository,
    @JvmField
    val client: OkHttpClient,
    @JvmField
    val onViewProfile: Function0<Unit>,
    @JvmField
    val onViewProfileChange: Function1<Boolean, Unit>,
    @JvmField
    val onMute: Function0<Unit>,
    @JvmField
    val onMuteChange: Function1<Boolean, Unit>,
    @JvmField
    val onPin: Function0<Unit>,
    @JvmField
    val onPinChange: Function1<Boolean, Unit>,
    @JvmField
    val onClear: Function0<Unit>,
    @JvmField
    val onLeave: Function0<Unit>,
    @JvmField
    val index: Int,
    @JvmField
    val count: Int,
    @JvmField
    val total: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the cast throws ClassCastException; the captured
     * fields go first, in constructor order.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = chatInfoDetailContent(
        chat,
        items,
        isOwner,
        isChannel,
        repository,
        client,
        onViewProfile,
        onViewProfileChange,
        onMute,
        onMuteChange,
        onPin,
        onPinChange,
        onClear,
        onLeave,
        index,
        count,
        total,
        p1 as Composer,
        p2 as Int,
    )
}
