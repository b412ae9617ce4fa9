/*
 * Inline button model; callback data and URL are optional, defaulting to null.
 */
package ru.bridelio.flowchat.data

data class BotInlineButtonUi(
    val text: String,
    val callbackData: String? = null,
    val url: String? = null,
)
