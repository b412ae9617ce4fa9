/*
 * Closed set of block kinds for chat markdown; since the class is sealed, a when over
 * ChatMarkdownBlock can cover every kind without an else branch.
 */
package ru.bridelio.flowchat.data

sealed class ChatMarkdownBlock {
    data class Text(val text: String) : ChatMarkdownBlock()
    data class Heading(val level: Int, val text: String) : ChatMarkdownBlock()
    data class CodeBlock(val language: String, val code: String) : ChatMarkdownBlock()
    data class ListBlock(val ordered: Boolean, val start: Int = 1, val items: List<String>) : ChatMarkdownBlock()
    data class Table(
        val headers: List<String>,
        val aligns: List<ChatMarkdownTableAlign>,
        val rows: List<List<String>>
    ) : ChatMarkdownBlock()
    /**
     * A data class needs at least one constructor property, so this flag exists; every instance
     * built with the default is equal to every other.
     */
    data class HorizontalRule(val unused: Boolean = true) : ChatMarkdownBlock()
}
