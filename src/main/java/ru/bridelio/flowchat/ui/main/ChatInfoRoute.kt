package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatSharedMediaCategory

/**
 * Screens within chat info: the main view, or a media list for one shared-media category.
 */
internal sealed interface ChatInfoRoute {
    data object Main : ChatInfoRoute

    data class MediaList(val category: ChatSharedMediaCategory) : ChatInfoRoute
}
