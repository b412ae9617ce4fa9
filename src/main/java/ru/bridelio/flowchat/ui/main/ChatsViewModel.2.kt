package ru.bridelio.flowchat.ui.main

/**
 * Page size, in messages, for loading chat messages.
 */
private const val CHAT_MESSAGES_PAGE_SIZE = 40
