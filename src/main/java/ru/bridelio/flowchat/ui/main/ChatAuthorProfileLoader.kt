package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AuthorProfileUiData
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedRepository

/**
 * Подгружает [AuthorProfileUiData] для экрана информации о чате. При ошибке — null.
 */
internal suspend fun loadChatAuthorProfile(
    repository: FeedRepository,
    chat: ChatListItemUi,
): AuthorProfileUiData? =
    runCatching { repository.loadAuthorProfile(chat.contactHash).profile }.getOrNull()
