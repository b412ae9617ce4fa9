package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

// Every post shares the same (null) content type.
private class ItemsIndexedContentType(
    private val items: List<FeedPostUi>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The post is never used, but an index outside items still throws.
        items[index]
        return null
    }
}
