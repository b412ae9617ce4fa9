/*
 * Splits message text into typed segments for rendering. Styled holds its own list of parts, so
 * styles can wrap links, mentions or further styles, forming a tree.
 */
package ru.bridelio.flowchat.data

/** Сегмент текста сообщения: текст, ссылка, смайл, хештег, упоминание или оформленный фрагмент. */
sealed class ChatMessageTextPart {
    data class Plain(val text: String) : ChatMessageTextPart()
    data class Link(val link: ChatTextLink) : ChatMessageTextPart()
    data class Smile(val file: String) : ChatMessageTextPart()
    data class Hashtag(val tag: String) : ChatMessageTextPart()
    data class Mention(val username: String, val displayText: String) : ChatMessageTextPart()
    data class Styled(
        val style: ChatMarkdownStyle,
        val parts: List<ChatMessageTextPart>,
    ) : ChatMessageTextPart()
}
