/*
 * Inline text styles for chat markdown, covering emphasis, inline code and spoilers.
 */
package ru.bridelio.flowchat.data

enum class ChatMarkdownStyle {
    BOLD,
    ITALIC,
    STRIKE,
    UNDERLINE,
    CODE,
    SPOILER
}
