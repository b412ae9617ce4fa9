/*
 * Pairs a category label with its list of emoji strings.
 */
package ru.bridelio.flowchat.ui.components

internal data class EmojiCategory(
    val label: String,
    val emojis: List<String>,
)
