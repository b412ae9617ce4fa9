/*
 * Immutable pair of the text a link shows and its target URL.
 */
package ru.bridelio.flowchat.data

data class ChatTextLink(
    val displayText: String,
    val url: String,
)
